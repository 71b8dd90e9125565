-- Stand-in for the CCM unit database: its tables and sample rows.
SET @UNIT = 'CCM';
RUNSCRIPT FROM 'classpath:db/unit.sql';
RUNSCRIPT FROM 'classpath:db/branch.sql';
