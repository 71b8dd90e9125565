-- Stand-in for the CL unit database: its tables and sample rows.
SET @UNIT = 'CL';
RUNSCRIPT FROM 'classpath:db/unit.sql';
RUNSCRIPT FROM 'classpath:db/branch.sql';
CREATE TABLE SUPPLIER_EVALUATE_TOTAL_VIEW AS SELECT * FROM SUPPLIER_SUPPLIER;
