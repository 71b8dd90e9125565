-- Stand-in for the OA database: the supplier approval view, with sample rows (A100-2 is a second
-- material of A100; C300 belongs to another business group).
CREATE SCHEMA oasys;
CREATE TABLE oasys.qis_jtcg42_view_new(requestid BIGINT, gysmc VARCHAR(100), gysbm VARCHAR(50), gsdz VARCHAR(200), gyslb VARCHAR(10), yxdz VARCHAR(100),
	pzfzr VARCHAR(50), sssyq1 VARCHAR(100), SSSYQ89 VARCHAR(100), gyscqgx VARCHAR(10), wlmc VARCHAR(100), gkcpclxz VARCHAR(200), wllb VARCHAR(10),
	cgtxqrcl1 VARCHAR(20), DATEANDTIME VARCHAR(20));
INSERT INTO oasys.qis_jtcg42_view_new VALUES
	(1, '甲供应商', 'A100', '深圳市一路1号', '0', 'a100@example.com', '张三', '集团事业群', NULL, '0', '电阻', '无', '0', '合格', '2019-01-01 10:00:00'),
	(2, '乙供应商', 'B200-1', '深圳市二路2号', '1', 'b200@example.com', '李四', NULL, '集团事业群', '1', '外壳', '无', '1', '条件合格', '2019-01-02 10:00:00'),
	(3, '甲供应商', 'A100-2', '深圳市一路1号', '0', 'a100@example.com', '张三', '集团事业群', NULL, '0', '螺丝', '无', '1', '合格', '2019-01-03 10:00:00'),
	(4, '丙供应商', 'C300', '东莞市三路3号', '0', 'c300@example.com', '王五', 'CL事业群', NULL, '0', '电容', '无', '0', '合格', '2019-01-04 10:00:00');
