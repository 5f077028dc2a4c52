/*
 * Describes the SurveyTemplate bean's properties and icons to JavaBeans introspection.
 * getPropertyDescriptors binds six property names to getter and setter names on SurveyTemplate,
 * giving two of them no setter so they are read-only. getIcon loads an image only when the
 * filename field for the requested icon kind is set.
 */
package com.kd.kineticSurvey.impl;

import com.kd.kineticSurvey.beans.SurveyTemplate;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SurveyTemplateBeanInfo extends SimpleBeanInfo
{
  /**
   * Class on which every descriptor below looks up its getter and setter by name.
   */
  Class beanClass = SurveyTemplate.class;
  String iconColor16x16Filename;
  String iconColor32x32Filename;
  String iconMono16x16Filename;
  String iconMono32x32Filename;

  public PropertyDescriptor[] getPropertyDescriptors()
  {
    try
    {
      // Each constructor throws IntrospectionException if a named method is missing or its
      // signature does not fit, so one bad name fails the whole array.
      PropertyDescriptor _pageID = new PropertyDescriptor ( "pageID", beanClass, "getPageID", "setPageID" );
      PropertyDescriptor _questionsHTML = new PropertyDescriptor ( "questionsHTML", beanClass, "getQuestionsHTML", null ); // This one is read only, so use null for the write method.
      PropertyDescriptor _remedyHandler = new PropertyDescriptor ( "remedyHandler", beanClass, "getRemedyHandler", "setRemedyHandler" );
      PropertyDescriptor _stylesheetFileName = new PropertyDescriptor ( "stylesheetFileName", beanClass, "getStylesheetFileName", "setStylesheetFileName" );
      PropertyDescriptor _surveyID = new PropertyDescriptor ( "surveyID", beanClass, "getSurveyID", null ); // This one is read only, so use null for the write method.
      PropertyDescriptor _templateEntry = new PropertyDescriptor ( "templateEntry", beanClass, "getTemplateEntry", "setTemplateEntry" );


      PropertyDescriptor[] pds = new PropertyDescriptor[] {
          _pageID,
          _questionsHTML,
          _remedyHandler,
          _stylesheetFileName,
          _surveyID,
          _templateEntry
      };

      return pds;
    }
    catch( Exception e )
    {
      // Returning null tells the Introspector to fall back to discovering properties by reflection
      // on the class.
      e.printStackTrace();
      return null;
    }
  }

  public java.awt.Image getIcon( int iconKind )
  {
    switch (iconKind)
    {
      case BeanInfo.ICON_COLOR_16x16:
        // SimpleBeanInfo.loadImage resolves the name as a resource relative to this class and
        // yields null if it cannot be loaded.
        return(iconColor16x16Filename != null) ? loadImage(iconColor16x16Filename) : null;

      case BeanInfo.ICON_COLOR_32x32:
        return(iconColor32x32Filename != null) ? loadImage(iconColor32x32Filename) : null;

      case BeanInfo.ICON_MONO_16x16:
        return(iconMono16x16Filename != null) ? loadImage(iconMono16x16Filename) : null;

      case BeanInfo.ICON_MONO_32x32:
        return(iconMono32x32Filename != null) ? loadImage(iconMono32x32Filename) : null;

      // Unknown icon kinds get no icon.
      default:
        return null;
    }
  }
}
