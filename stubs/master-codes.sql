-- Offline master code database in its plainest working form, for the sync stand-in to serve.
-- The app lists it through getAvailableDatabaseSpecialtyKeys (one entry per SpecialtyType MASTERCPT,
-- MASTERICD, MASTERRVU; SpecialtyLocation "0") and fetches each as a gzip'd SQLite file from
-- <sync URL less "/hessian">/attachmentDownload/file?AttachmentKey=<SpecialtyKey>&ObjectType=specialtyKey
-- (headers Content-Length and Content-MD5-Hash = SpecialtyHash). One file holds every table, so
-- the same bytes can be served for all three keys. Read by MasterCodesDao, RvuCodesDao,
-- SpecialtyManager. One statement a line.
CREATE TABLE tbl_settings (fld_name TEXT, fld_value TEXT);
INSERT INTO tbl_settings VALUES ('Version', '3');
CREATE TABLE tbl_cpt (key_cpt INTEGER PRIMARY KEY, fld_number TEXT, fld_desc TEXT, fld_effective TEXT, fld_expire TEXT);
INSERT INTO tbl_cpt VALUES (1, '99213', 'Office visit, established patient, low complexity', NULL, NULL);
INSERT INTO tbl_cpt VALUES (2, '99232', 'Subsequent hospital care, moderate complexity', NULL, NULL);
INSERT INTO tbl_cpt VALUES (3, '27447', 'Total knee arthroplasty', NULL, NULL);
INSERT INTO tbl_cpt VALUES (4, '93000', 'Electrocardiogram with interpretation and report', NULL, NULL);
CREATE TABLE tbl_icd (key_icd INTEGER PRIMARY KEY, fld_number TEXT, fld_desc TEXT, fld_effective TEXT, fld_expire TEXT);
INSERT INTO tbl_icd VALUES (1, '401.9', 'Unspecified essential hypertension', NULL, NULL);
INSERT INTO tbl_icd VALUES (2, '250.00', 'Diabetes mellitus without complication, type II', NULL, NULL);
CREATE TABLE tbl_icd10 (key_icd INTEGER PRIMARY KEY, fld_number TEXT, fld_desc TEXT, fld_effective TEXT, fld_expire TEXT);
INSERT INTO tbl_icd10 VALUES (1, 'I10', 'Essential (primary) hypertension', NULL, NULL);
INSERT INTO tbl_icd10 VALUES (2, 'E11.9', 'Type 2 diabetes mellitus without complications', NULL, NULL);
INSERT INTO tbl_icd10 VALUES (3, 'J45.909', 'Unspecified asthma, uncomplicated', NULL, NULL);
INSERT INTO tbl_icd10 VALUES (4, 'R07.9', 'Chest pain, unspecified', NULL, NULL);
CREATE TABLE tbl_icd10_synonyms (fld_number TEXT, fld_desc TEXT);
INSERT INTO tbl_icd10_synonyms VALUES ('I10', 'High blood pressure');
INSERT INTO tbl_icd10_synonyms VALUES ('E11.9', 'Adult onset diabetes');
INSERT INTO tbl_icd10_synonyms VALUES ('R07.9', 'Chest discomfort');
CREATE TABLE tbl_keywords (key_keyword INTEGER PRIMARY KEY, fld_keyword TEXT);
INSERT INTO tbl_keywords VALUES (1, 'knee');
INSERT INTO tbl_keywords VALUES (2, 'office');
INSERT INTO tbl_keywords VALUES (3, 'hypertension');
INSERT INTO tbl_keywords VALUES (4, 'diabetes');
CREATE TABLE tbl_keyword_cpt (key_keyword INTEGER, key_cpt INTEGER);
INSERT INTO tbl_keyword_cpt VALUES (1, 3);
INSERT INTO tbl_keyword_cpt VALUES (2, 1);
CREATE TABLE tbl_keyword_icd (key_keyword INTEGER, key_icd INTEGER);
INSERT INTO tbl_keyword_icd VALUES (3, 1);
INSERT INTO tbl_keyword_icd VALUES (4, 2);
CREATE TABLE tbl_rvu (fld_cpt TEXT, fld_mod TEXT, fld_fac TEXT, fld_non_fac TEXT, fld_period TEXT);
INSERT INTO tbl_rvu VALUES ('99213', '', '1.30', '2.09', 'XXX');
INSERT INTO tbl_rvu VALUES ('99232', '', '2.14', '2.14', 'XXX');
INSERT INTO tbl_rvu VALUES ('27447', '', '37.17', '37.17', '090');
INSERT INTO tbl_rvu VALUES ('93000', '', '0.48', '0.48', 'XXX');
