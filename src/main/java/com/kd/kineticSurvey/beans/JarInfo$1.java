/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.kd.kineticSurvey.beans;

class JarInfo$1
{
}
