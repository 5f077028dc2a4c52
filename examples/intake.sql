-- The issue's example: template KSDEMO-T1 of "Kinetic Survey" (Status 1 = Active, anonymous
-- allowed, data set "Default" with one item), content pages P1 and P2 and confirmation page P3
-- (element type 0 = Page; each page's HTML holds its questions' fields and its button), three
-- questions on P1 and one on P2, and a branch from P1 to P3 when question Q3 (result field 1,
-- read as '700004001') is answered "skip"; and the "Generic Error" message.
INSERT INTO KS_SRV_SurveyTemplate (C179, C7, C700001000, C600000500, C700036000, C700002486, C700000829)
    VALUES ('KSDEMO-T1', 1, 'Intake', 'HR', 'Kinetic Survey', 0, 'Default');
INSERT INTO KS_SRV_DataSet (C700000829, C700000810, C700000811) VALUES ('Default', 'Attribute 1', '700001806');
INSERT INTO KS_SRV_ContentsElementHTML (C179, C700000800, C700001202, C700001211, C700002303, C700002307, C700001203, C1002, C700001053, C700001690) VALUES
    ('KSDEMO-P1', 'KSDEMO-T1', 0, 1, 'KSDEMO-P1', 'Contents', 'About you', 'About you', 'div { margin: 4px; }',
     '<div>Colour: <input type=''radio'' id=''SRVQSTN_KSDEMO-Q1'' name=''SRVQSTN_KSDEMO-Q1'' value=''Red''>Red'
     || ' <input type=''radio'' id=''SRVQSTN_KSDEMO-Q1'' name=''SRVQSTN_KSDEMO-Q1'' value=''Green''>Green</div>'
     || '<div>Zip: <input type=''text'' id=''SRVQSTN_KSDEMO-Q2'' name=''SRVQSTN_KSDEMO-Q2'' size=''5''></div>'
     || '<div>Comment: <input type=''text'' id=''SRVQSTN_KSDEMO-Q3'' name=''SRVQSTN_KSDEMO-Q3'' size=''20''></div>'
     || '<div><input type=''submit'' value=''Next''></div>'),
    ('KSDEMO-P2', 'KSDEMO-T1', 0, 2, 'KSDEMO-P2', 'Contents', 'More', 'More', 'div { margin: 4px; }',
     '<div>Your comment again: <input type=''text'' id=''SRVQSTN_KSDEMO-Q4'' name=''SRVQSTN_KSDEMO-Q4'' size=''20''></div>'
     || '<div><input type=''submit'' value=''Submit''></div>'),
    ('KSDEMO-P3', 'KSDEMO-T1', 0, 3, 'KSDEMO-P3', 'Confirmation', 'Thanks', 'Thanks', 'div { margin: 4px; }',
     '<div>Thank you.</div>');
INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700001833, C700000002, C700005010, C700000855, C700001177, C700001179, C700001832) VALUES
    ('KSDEMO-Q1', 'KSDEMO-T1', 'KSDEMO-P1', 'Colour', 'List', 'Radio Button', 'KSDEMO-Q1', 'True', 'Please choose a colour.', 'Green');
INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700001833, C700000002, C700008001, C700001190) VALUES
    ('KSDEMO-Q2', 'KSDEMO-T1', 'KSDEMO-P1', 'Zip', 'Text', '[0-9]{5}', 'The zip code has five digits.');
INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700001833, C700000002, C700001123, C700001832) VALUES
    ('KSDEMO-Q3', 'KSDEMO-T1', 'KSDEMO-P1', 'Comment', 'Text', 1, 'About <FLD>Name;700001000;BASE</FLD>');
INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700001833, C700000002, C700001832) VALUES
    ('KSDEMO-Q4', 'KSDEMO-T1', 'KSDEMO-P2', 'Comment again', 'Text', '<FLD>Comment;KSDEMO-Q3;ANSWER</FLD>');
INSERT INTO KS_SRV_PageBranchingOptions (C700000800, C700001211, C700002303, C700002304, C700001690, C700072018)
    VALUES ('KSDEMO-T1', 1, 'KSDEMO-P1', 'KSDEMO-P3', '''700004001'' = "skip"', 'Conditional');
INSERT INTO KS_SRV_WebUserMessage (C7, C700002315, C700002319)
    VALUES (0, 'Generic Error', 'Sorry, something went wrong. Please try again later.');
