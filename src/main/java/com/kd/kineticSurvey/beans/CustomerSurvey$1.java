/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.kd.kineticSurvey.beans;

class CustomerSurvey$1
{
}
