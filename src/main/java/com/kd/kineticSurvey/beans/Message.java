package com.kd.kineticSurvey.beans;

/**
 * Message bean describes a single message for presentation to the end user.
 * 
 */

public class Message
implements Cloneable {

	private String locale;
	private String messageIdentifier;
	private String messageText;
	private String pageName;
	private String pageBackgroundColor;
	private String pageBackgroundImage;
	private String messageTextStyle;
	private String pageStylesheet;
	private String headerFile;
	
	public Message() {
		
	}
  
  /**
   * @return a copy of the initial Message.
   */
  @Override
  public Object clone() {
	  try {
		  // The copy is shallow, which is enough here because every field is an immutable String.
		  return super.clone();
	  } catch (CloneNotSupportedException e) {
		  // Cannot happen, because this class implements Cloneable. It is rethrown as an Error so
		  // callers need not catch it.
		  throw new InternalError(e);
	  }
  }
  
	/**
	 * @return the locale
	 */
	public String getLocale()
	{
		return locale;
	}
	/**
	 * @param locale the locale to set
	 */
	public void setLocale( String locale )
	{
		this.locale = locale;
	}
	/**
	 * @return the messageIdentifier
	 */
	public String getMessageIdentifier()
	{
		return messageIdentifier;
	}
	/**
	 * @param messageIdentifier the messageIdentifier to set
	 */
	public void setMessageIdentifier( String messageIdentifier )
	{
		this.messageIdentifier = messageIdentifier;
	}
	/**
	 * @return the messageText
	 */
	public String getMessageText()
	{
		return messageText;
	}
	/**
	 * @param messageText the messageText to set
	 */
	public void setMessageText( String messageText )
	{
		this.messageText = messageText;
	}
	/**
	 * @return the pageName
	 */
	public String getPageName()
	{
		return pageName;
	}
	/**
	 * @param pageName the pageName to set
	 */
	public void setPageName( String pageName )
	{
		this.pageName = pageName;
	}
	/**
	 * @return the pageBackgroundColor
	 */
	public String getPageBackgroundColor()
	{
		return pageBackgroundColor;
	}
	/**
	 * @param pageBackgroundColor the pageBackgroundColor to set
	 */
	public void setPageBackgroundColor( String pageBackgroundColor )
	{
		this.pageBackgroundColor = pageBackgroundColor;
	}
	/**
	 * @return the pageBackgroundImage
	 */
	public String getPageBackgroundImage()
	{
		return pageBackgroundImage;
	}
	/**
	 * @param pageBackgroundImage the pageBackgroundImage to set
	 */
	public void setPageBackgroundImage( String pageBackgroundImage )
	{
		this.pageBackgroundImage = pageBackgroundImage;
	}
	/**
	 * @return the messageTextStyle
	 */
	public String getMessageTextStyle()
	{
		return messageTextStyle;
	}
	/**
	 * @param messageTextStyle the messageTextStyle to set
	 */
	public void setMessageTextStyle( String messageTextStyle )
	{
		this.messageTextStyle = messageTextStyle;
	}
	/**
	 * @return the pageStylesheet
	 */
	public String getPageStylesheet()
	{
		return pageStylesheet;
	}
	/**
	 * @param pageStylesheet the pageStylesheet to set
	 */
	public void setPageStylesheet( String pageStylesheet )
	{
		this.pageStylesheet = pageStylesheet;
	}
	/**
	 * @return the headerFile
	 */
	public String getHeaderFile()
	{
		return headerFile;
	}
	/**
	 * @param headerFile the headerFile to set
	 */
	public void setHeaderFile( String headerFile )
	{
		this.headerFile = headerFile;
	}
}
