-- Stand-in for the TP database (the local one): the unit tables, the list-view metadata that maps
-- source columns onto entity properties, and the option groups of the OA integration.
SET @UNIT = 'TP';
RUNSCRIPT FROM 'classpath:db/unit.sql';
DROP TABLE IF EXISTS MMS_LIST_VIEW, MMS_TABLE_COLUMN, MMS_LIST_COLUMN, BS_OPTION_GROUP, BS_OPTION;
CREATE TABLE MMS_LIST_VIEW(ID BIGINT AUTO_INCREMENT PRIMARY KEY, CODE VARCHAR(100));
INSERT INTO MMS_LIST_VIEW(CODE) VALUES ('SUPPLIER_SUPPLIER_ALL'), ('SUPPLIER_EVALUATE_TOTAL_VIEW_ALL'), ('SUPPLIER_CHANGE_ALL'), ('SUPPLIER_ABNORMAL_ALL'),
	('SUPPLIER_YEAR_INSPECT_ALL'), ('SUPPLIER_YEAR_INSPECT_PLAN_ALL'), ('SUPPLIER_SUPPLIER_ADMIT_ALL'), ('SUPPLIER_EXCEPTION_CONTACT_ALL'),
	('SUPPLIER_EXCEPTION_IMPROVE_ALL'), ('SUPPLIER_SUPPLIER_ADMIT_STATE');
CREATE TABLE MMS_TABLE_COLUMN(ID BIGINT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(100));
INSERT INTO MMS_TABLE_COLUMN(NAME) VALUES ('id'), ('createdTime'), ('creator'), ('modifiedTime'), ('modifier'), ('beforeFile'), ('afterFile'), ('reportFile'),
	('fileRD'), ('descFile'), ('supplierFile');
CREATE TABLE MMS_LIST_COLUMN(ID BIGINT AUTO_INCREMENT PRIMARY KEY, HEADER_NAME VARCHAR(100), FK_LIST_VIEW_ID BIGINT, FK_TABLE_COLUMN_ID BIGINT);
-- every view but the admit state shows the common columns; the state view only the modification
INSERT INTO MMS_LIST_COLUMN(HEADER_NAME, FK_LIST_VIEW_ID, FK_TABLE_COLUMN_ID) SELECT h.C1, v.ID, t.ID FROM MMS_LIST_VIEW v, MMS_TABLE_COLUMN t,
	(VALUES ('id', 'id'), ('创建时间', 'createdTime'), ('创建人', 'creator'), ('修改时间', 'modifiedTime'), ('修改人', 'modifier')) h
	WHERE t.NAME = h.C2 AND (v.CODE <> 'SUPPLIER_SUPPLIER_ADMIT_STATE' OR h.C2 LIKE 'modifie%');
INSERT INTO MMS_LIST_COLUMN(HEADER_NAME, FK_LIST_VIEW_ID, FK_TABLE_COLUMN_ID) SELECT h.C2, v.ID, t.ID FROM MMS_LIST_VIEW v, MMS_TABLE_COLUMN t,
	(VALUES ('SUPPLIER_CHANGE_ALL', '变更前附件', 'beforeFile'), ('SUPPLIER_CHANGE_ALL', '变更后附件', 'afterFile'), ('SUPPLIER_CHANGE_ALL', '报告附件', 'reportFile'),
	('SUPPLIER_SUPPLIER_ADMIT_ALL', '承认附件', 'fileRD'), ('SUPPLIER_EXCEPTION_CONTACT_ALL', '描述附件', 'descFile'),
	('SUPPLIER_EXCEPTION_CONTACT_ALL', '供应商附件', 'supplierFile'), ('SUPPLIER_EXCEPTION_IMPROVE_ALL', '描述附件', 'descFile'),
	('SUPPLIER_EXCEPTION_IMPROVE_ALL', '供应商附件', 'supplierFile')) h
	WHERE v.CODE = h.C1 AND t.NAME = h.C3;
CREATE TABLE BS_OPTION_GROUP(ID BIGINT PRIMARY KEY, CODE VARCHAR(100));
INSERT INTO BS_OPTION_GROUP VALUES (1, 'supplier_integeration_gyslb'), (2, 'supplier_integeration_wllb'), (3, 'supplier_integeration_syq');
CREATE TABLE BS_OPTION(ID BIGINT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(100), VALUE VARCHAR(100), FK_OPTION_GROUP_ID BIGINT);
INSERT INTO BS_OPTION(NAME, VALUE, FK_OPTION_GROUP_ID) VALUES ('原材料供应商', '0', 1), ('外协供应商', '1', 1), ('电子料', '0', 2), ('结构件', '1', 2),
	('集团事业群', 'TP', 3), ('CL事业群', 'CL', 3);
