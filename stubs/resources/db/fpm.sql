-- Stand-in for the FPM unit database: its tables and sample rows.
SET @UNIT = 'FPM';
RUNSCRIPT FROM 'classpath:db/unit.sql';
RUNSCRIPT FROM 'classpath:db/branch.sql';
