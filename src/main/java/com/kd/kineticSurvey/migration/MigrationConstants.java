/*
 * Holds the settings, form names, field IDs and qualification strings for the survey migration,
 * plus two methods that group the form names into lists. Each qualification is built once, when
 * the class initializes, by concatenating a field reference with one of the angle-bracket
 * placeholder tokens. The placeholder text is therefore baked into the string, and a caller must
 * replace the token to get a usable query. getFormsAndQuals pairs every qualification with its
 * form and a diff tag, in a fixed order. getOptionalForms names a subset of those same forms.
 * Every field is public, static and non-final, so any code can reassign them.
 */
package com.kd.kineticSurvey.migration;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class MigrationConstants {
	public static String MIGRATION_VERSION = "2.0";
	public static String KINETICSURVEY_VERSION = "5.0";
	/**
	 * In SimpleDateFormat pattern syntax the quoted 'T' is a literal separator, and Z gives a
	 * numeric zone offset such as -0700 rather than a zone name.
	 */
	public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * These four tokens occur verbatim inside the qualification strings below, so changing a
	 * token's text here changes every qualification that embeds it. Reassigning one later at run
	 * time does not change them, because each qualification has already been concatenated.
	 */
	public static String TEMPLATE_ID = "<TEMPLATE_ID>";
	public static String CATEGORY_NAME = "<CATEGORY_NAME>";
	public static String DATA_SET_NAME = "<DATA_SET_NAME>";
	public static String CATEGORY_ID = "<CATEGORY_ID>";
	public static String EXPORT_INFO = "KS_ExportInfo.txt";
	public static String KS_KEY_FIELD_ID = "179";
	
	public static String ATTACHMENT_FORM = "KS_ACC_Attachment";
	/**
	 * Qualifications put the field name in single quotes and the value in double quotes; this one
	 * evaluates to 'FormID' ="<TEMPLATE_ID>". Static fields initialize in textual order, so each
	 * referenced token must stay declared above. A qualified forward reference still compiles, but
	 * it reads null and embeds the text "null".
	 */
	public static String ATTACHMENT_QUAL = "'FormID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String ATTRIBUTE_INSTANCE_FORM = "KS_ATT_AttributeInstance";
	public static String ATTRIBUTE_INSTANCE_QUAL = "'Attribute_Parent_InstanceId' = \"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String MESSAGE_TEMPLATE_FORM = "KS_MSG_MessageTemplate";
	/**
	 * Message templates are matched by category name, not by ID, so this qualification needs the
	 * CATEGORY_NAME substitution rather than CATEGORY_ID.
	 */
	public static String MESSAGE_TEMPLATE_QUAL = "'Category' = \"" + MigrationConstants.CATEGORY_NAME + "\"";
	
	public static String CATEGORY_FORM = "KS_SRV_Category";
	/**
	 * The category, service catalog and catalog-categories qualifications all embed CATEGORY_ID,
	 * so one substituted value drives all three queries.
	 */
	public static String CATEGORY_QUAL = "'instanceId' =\"" + MigrationConstants.CATEGORY_ID + "\"";
	
	
	public static String SERVICE_CATALOG_FORM = "KS_RQT_ServiceCatalog_base";
	public static String SERVICE_CATALOG_QUAL = "'CategoryInstanceID'  =\"" + MigrationConstants.CATEGORY_ID + "\"";
	
	public static String SERVICE_CATALOG_JOIN_FORM = "KS_RQT_ServiceCatalog_base_Category_join";
	
	public static String TEMPLATE_CATALOG_ATTRIBUTE_JOIN_FORM = "KS_RQT_SurveyTemplateAttrInst_Category_join";
	
	public static String CATALOG_CATEGORIES_FORM = "KS_RQT_ServiceItemCategory";
	public static String CATALOG_CATEGORIES_QUAL = "'CatalogInstanceID' =\"" + MigrationConstants.CATEGORY_ID + "\"";
	
	public static String CONTENT_EVENTS_FORM = "KS_SRV_ContentEvents";
	public static String CONTENT_EVENTS_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String CONTENTS_HTML_FORM = "KS_SRV_ContentsElementHTML";
	public static String CONTENTS_HTML_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String DATA_SET_FORM = "KS_SRV_DataSet";
	/**
	 * Data sets are matched by name, so only this qualification uses the DATA_SET_NAME token.
	 */
	public static String DATA_SET_QUAL = "'Data_Set' =\"" + MigrationConstants.DATA_SET_NAME + "\"";
	
	public static String DYN_HIDE_SHOW_FORM = "KS_SRV_DynAnswerHideShow_Items";
	public static String DYN_HIDE_SHOW_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String FORM_EVENT_INSTANCE_FORM = "KS_SRV_FormEventInstance";
	/**
	 * The form event and trigger rule qualifications reference a field named with a space ('Survey
	 * ID'); the quotes keep the name whole.
	 */
	public static String FORM_EVENT_INSTANCE_QUAL = "'Survey ID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String TRIGGER_RULE_FORM = "KS_SRV_IntegrationRuleInstance";
	public static String TRIGGER_RULE_QUAL = "'Survey ID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String APPROVERS_FORM = "KS_RQT_Approval";
	public static String APPROVERS_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String INTEGRATION_MAPPING_FORM = "KS_SRV_FieldMap";
	public static String INTEGRATION_MAPPING_QUAL = "'SurveyInstanceID'=\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String NOTIFICATION_RULE_FORM = "KS_SRV_NotificationRule";
	public static String NOTIFICATION_RULE_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String PAGE_BRANCH_OPTIONS_FORM = "KS_SRV_PageBranchingOptions";
	public static String PAGE_BRANCH_OPTIONS_QUAL = "'SurveyInstanceID' = \"" + MigrationConstants.TEMPLATE_ID + "\"";

	
	public static String QUESTION_FORM = "KS_SRV_SurveyQuestion";
	public static String QUESTION_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";

	public static String QUESTION_CHOICE_FORM = "KS_SRV_SurveyQuestionChoice";
	public static String QUESTION_CHOICE_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String SIMPLE_DATA_REQUEST_FORM = "KS_SRV_SimpleDataRequest";
	public static String SIMPLE_DATA_REQUEST_QUAL = "'Template ID' = \"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String STYLE_APPLIED_FORM = "KS_SRV_StyleApplied";
	public static String STYLE_APPLIED_QUAL = "'SurveyInstanceID' = \"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String SURVEY_TEMPLATE_FORM = "KS_SRV_SurveyTemplate";
	public static String SURVEY_TEMPLATE_QUAL = "'instanceId' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	/**
	 * The survey template field IDs are kept as strings, like KS_KEY_FIELD_ID, so they can be
	 * concatenated or compared as text without conversion.
	 */
	public static String TEMPLATE_CATEGORY_FIELDID = "600000500";
	public static String TEMPLATE_DATASET_FIELDID = "700000829";
	public static String TEMPLATE_NAME_FIELDID = "700001000";
	public static String CATEGORY_ID_FIELDID = "700001923";
	public static String TEMPLATE_ACTION_ONE_FIELDID = "600000042";
	public static String APPLICATION_FIELDID = "700036000";
	/**
	 * These two texts hold an overwrite-confirmation request and its prompt for a survey template
	 * that already exists.
	 */
	public static String TEMPLATE_CONFIRM_OVERWRITE_REQ = "Overwrite Confirmation Required";
	public static String TEMPLATE_EXISTS_OVERWRITE_MSG = "Template already exists, are you sure you want to overwrite?";
	
	public static String TASK_TREE_FORM = "KS_TSK_Tree";
	public static String TASK_TREE_SOURCE_ID_FIELDID = "700000800";
	/**
	 * This qualification is built from the field ID constant above and evaluates to '700000800'
	 * ="<TEMPLATE_ID>". TASK_TREE_SOURCE_ID_FIELDID must therefore stay declared before this line.
	 */
	public static String TASK_TREE_QUAL = "'" + MigrationConstants.TASK_TREE_SOURCE_ID_FIELDID + "' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String BRIDGE_RESOURCE_FORM = "KS_RQT_BridgedResource";
	/**
	 * The bridged resource and bridged resource parameter qualifications are textually identical,
	 * and both use a numeric field ID written inline instead of a named constant.
	 */
	public static String BRIDGE_RESOURCE_QUAL = "'760000804'=\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	public static String BRIDGE_RESOURCE_PARM_FORM = "KS_RQT_BridgedResourceParameter";
	public static String BRIDGE_RESOURCE_PARM_QUAL = "'760000804'=\"" + MigrationConstants.TEMPLATE_ID + "\"";
	
	
	
	/**
	 * The diff tags fill the third slot of each getFormsAndQuals entry; DIFF_NULL marks forms that
	 * get no specific tag.
	 */
	public static String DIFF_NULL = "DiffNull";
	public static String DIFF_QUESTION = "DiffQuestion";
	public static String DIFF_QUESTION_CHOICE = "DiffQuestionChoice";
	public static String DIFF_TASK_TREE = "DiffTaskTree";
	public static String DIFF_EVENT_INSTANCE = "DiffEventInstance";
	public static String DIFF_CONTENTS_HTML = "DiffContentElement";
	public static String DIFF_ATTRIBUTE_INSTANCE = "DiffAttributeInstance";
	public static String DIFF_CATEGORY = "DiffCategory";
	public static String DIFF_CATALOG = "DiffCatalog";
	public static String DIFF_CATALOG_CATEGORIES = "DiffCatalogCategories";
	public static String DIFF_DATA_SET = "DiffDataSet";
	public static String DIFF_MSG_TEMPLATE = "DiffMsgTemplate";
	public static String DIFF_SRV_TEMPLATE = "DiffSrvTemplate";
	


	
	//init the migration order for forms and respective quals

	public static LinkedList getFormsAndQuals(){
		// Each call builds a new raw LinkedList of 24 three-element String arrays in the order
		// {form name, qualification, diff tag}, so a caller can reorder or trim its copy without
		// affecting other callers. Elements are untyped, so readers must cast each one to
		// String[].
		LinkedList formOrder = new LinkedList();
		formOrder.add(new String[] {MigrationConstants.ATTACHMENT_FORM ,MigrationConstants.ATTACHMENT_QUAL, MigrationConstants.DIFF_NULL});
		formOrder.add(new String[] {MigrationConstants.ATTRIBUTE_INSTANCE_FORM ,MigrationConstants.ATTRIBUTE_INSTANCE_QUAL, MigrationConstants.DIFF_ATTRIBUTE_INSTANCE} );
		// Categories come before service catalog entries, and both come before catalog categories;
		// all three are resolved through CATEGORY_ID.
		formOrder.add(new String[] {MigrationConstants.CATEGORY_FORM ,MigrationConstants.CATEGORY_QUAL, MigrationConstants.DIFF_NULL});
		formOrder.add(new String[] {MigrationConstants.SERVICE_CATALOG_FORM, MigrationConstants.SERVICE_CATALOG_QUAL, MigrationConstants.DIFF_NULL } );
		formOrder.add(new String[] {MigrationConstants.CATALOG_CATEGORIES_FORM, MigrationConstants.CATALOG_CATEGORIES_QUAL, MigrationConstants.DIFF_CATALOG_CATEGORIES });
		formOrder.add(new String[] {MigrationConstants.CONTENT_EVENTS_FORM, MigrationConstants.CONTENT_EVENTS_QUAL, MigrationConstants.DIFF_NULL } );
		formOrder.add(new String[] {MigrationConstants.CONTENTS_HTML_FORM , MigrationConstants.CONTENTS_HTML_QUAL, MigrationConstants.DIFF_CONTENTS_HTML} ); 
		formOrder.add(new String[] {MigrationConstants.DATA_SET_FORM, MigrationConstants.DATA_SET_QUAL, MigrationConstants.DIFF_DATA_SET} );
		formOrder.add(new String[] {MigrationConstants.DYN_HIDE_SHOW_FORM , MigrationConstants.DYN_HIDE_SHOW_QUAL, MigrationConstants.DIFF_NULL} );
		formOrder.add(new String[] {MigrationConstants.INTEGRATION_MAPPING_FORM, MigrationConstants.INTEGRATION_MAPPING_QUAL, MigrationConstants.DIFF_NULL} );
		formOrder.add(new String[] {MigrationConstants.FORM_EVENT_INSTANCE_FORM , MigrationConstants.FORM_EVENT_INSTANCE_QUAL, MigrationConstants.DIFF_EVENT_INSTANCE} );
		formOrder.add(new String[] {MigrationConstants.TRIGGER_RULE_FORM , MigrationConstants.TRIGGER_RULE_QUAL, MigrationConstants.DIFF_NULL } );
		formOrder.add(new String[] {MigrationConstants.APPROVERS_FORM, MigrationConstants.APPROVERS_QUAL, MigrationConstants.DIFF_NULL} );
		formOrder.add(new String[] {MigrationConstants.MESSAGE_TEMPLATE_FORM, MigrationConstants.MESSAGE_TEMPLATE_QUAL, MigrationConstants.DIFF_MSG_TEMPLATE} );
		formOrder.add(new String[] {MigrationConstants.NOTIFICATION_RULE_FORM, MigrationConstants.NOTIFICATION_RULE_QUAL, MigrationConstants.DIFF_NULL} );
		// The survey template entry precedes its question choices and questions, and choices are
		// listed before questions.
		formOrder.add(new String[] {MigrationConstants.SURVEY_TEMPLATE_FORM, MigrationConstants.SURVEY_TEMPLATE_QUAL, MigrationConstants.DIFF_NULL} );
	    formOrder.add(new String[] {MigrationConstants.QUESTION_CHOICE_FORM, MigrationConstants.QUESTION_CHOICE_QUAL, MigrationConstants.DIFF_QUESTION_CHOICE} );
		formOrder.add(new String[] {MigrationConstants.QUESTION_FORM, MigrationConstants.QUESTION_QUAL, MigrationConstants.DIFF_QUESTION} );
		formOrder.add(new String[] {MigrationConstants.PAGE_BRANCH_OPTIONS_FORM, MigrationConstants.PAGE_BRANCH_OPTIONS_QUAL, MigrationConstants.DIFF_NULL} );
		formOrder.add(new String[] {MigrationConstants.SIMPLE_DATA_REQUEST_FORM, MigrationConstants.SIMPLE_DATA_REQUEST_QUAL, MigrationConstants.DIFF_NULL});
		formOrder.add(new String[] {MigrationConstants.STYLE_APPLIED_FORM, MigrationConstants.STYLE_APPLIED_QUAL, MigrationConstants.DIFF_NULL});
		// The task tree is the only entry whose qualification names its field by numeric ID
		// through a constant; the two bridge entries after it use an inline ID.
		formOrder.add(new String[] {MigrationConstants.TASK_TREE_FORM, MigrationConstants.TASK_TREE_QUAL, MigrationConstants.DIFF_TASK_TREE } );
		formOrder.add(new String[] {MigrationConstants.BRIDGE_RESOURCE_FORM, MigrationConstants.BRIDGE_RESOURCE_QUAL, MigrationConstants.DIFF_NULL } );	
		formOrder.add(new String[] {MigrationConstants.BRIDGE_RESOURCE_PARM_FORM, MigrationConstants.BRIDGE_RESOURCE_PARM_QUAL, MigrationConstants.DIFF_NULL } );	
		return formOrder;
	}
	
	/**
	 * Returns a new Vector of eight form names. Each one also appears as the first element of an
	 * entry in getFormsAndQuals, so membership here can be tested with contains on that entry's
	 * form name. The Vector is synchronized, but any traversal a caller shares across threads
	 * still needs its own locking.
	 */
	public static List getOptionalForms(){
		List optForms = new Vector();
		optForms.add(MigrationConstants.ATTACHMENT_FORM);
		optForms.add(MigrationConstants.ATTRIBUTE_INSTANCE_FORM);
		optForms.add(MigrationConstants.CATALOG_CATEGORIES_FORM);
		optForms.add(MigrationConstants.DATA_SET_FORM);
		optForms.add(MigrationConstants.APPROVERS_FORM);
		optForms.add(MigrationConstants.MESSAGE_TEMPLATE_FORM);
		optForms.add(MigrationConstants.NOTIFICATION_RULE_FORM);
		optForms.add(MigrationConstants.TASK_TREE_FORM);
		
		return optForms;
	}
	
	

}
