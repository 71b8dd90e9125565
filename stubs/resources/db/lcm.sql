-- Stand-in for the LCM unit database: its tables and sample rows.
SET @UNIT = 'LCM';
RUNSCRIPT FROM 'classpath:db/unit.sql';
RUNSCRIPT FROM 'classpath:db/branch.sql';
