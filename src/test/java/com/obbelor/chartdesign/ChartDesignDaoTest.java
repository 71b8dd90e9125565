/*
 * Tests that the chart design DAOs return only rows of company 1. A class-level setup inserts
 * three company-1 rows and two company-2 rows into each table. Each test then checks a paged list,
 * an unpaged list and a search against those counts. The datasource test also checks that search
 * matches part of the name and that an empty term matches all three rows, and the last test checks
 * paging of UpdateTimestamp rows.
 */
package com.obbelor.chartdesign;

import static org.junit.Assert.assertEquals;

import com.obbelor.chartdesign.baseinfo.database.dao.ChartDatabaseSettingDao;
import com.obbelor.chartdesign.baseinfo.datasource.dao.ChartDatasourceDao;
import com.obbelor.chartdesign.chartdefinition.dao.ChartDefinitionDao;
import com.obbelor.chartdesign.customsearch.dao.CustomSearchDao;
import com.obbelor.chartdesign.entity.ChartDatasource;
import com.obbelor.chartdesign.listview.dao.ChartListViewDao;
import com.obbelor.test.ContextTestBase;
import com.obbelor.util.erp.dao.UpdateTimestampDao;
import com.norteksoft.product.orm.Page;

import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** each DAO pages, lists and searches the rows of the signed-in company (1) only */
public class ChartDesignDaoTest extends ContextTestBase {

	@BeforeClass
	public static void rowsOfTwoCompanies() {
		// Each of the four tables gets rows for companies 1, 1, 1, 2 and 2, so a DAO that ignored
		// the company would report 5 instead of 3.
		for (String table : new String[] { "ChartDefinition", "CustomSearch", "ChartListView", "ChartDatabaseSetting" }) {
			jdbc("TP").update("insert into " + table + "(companyId) values (1), (1), (1), (2), (2)");
		}
		// sales and wholesale contain sale but stock does not, and sales 2 belongs to company 2,
		// so a search for sale must find exactly 2.
		jdbc("TP").update("insert into ChartDatasource(companyId, name) values (1, 'sales'), (1, 'wholesale'), (1, 'stock'), (2, 'sales 2'), (2, 'x')");
	}

	/** a first page of two out of the company's three rows, and all three unpaged */
	private static void assertCompanyRows(Page<?> page, List<?> all) throws Exception {
		assertEquals(3, page.getTotalCount());
		assertEquals(2, page.getResult().size());
		for (Object row : page.getResult()) {
			// The expected value is 1L, not 1, because the property is a Long and assertEquals
			// compares boxed objects here.
			assertEquals(1L, PropertyUtils.getProperty(row, "companyId"));
		}
		assertEquals(3, all.size());
		for (Object row : all) {
			assertEquals(1L, PropertyUtils.getProperty(row, "companyId"));
		}
	}

	@Test
	public void chartDefinitionDao() throws Exception {
		ChartDefinitionDao dao = context.getBean(ChartDefinitionDao.class);
		assertCompanyRows(dao.list(new Page(2)), dao.getAllChartDefinition());
		assertEquals(3, dao.search(new Page(2)).getTotalCount());
	}

	@Test
	public void customSearchDao() throws Exception {
		CustomSearchDao dao = context.getBean(CustomSearchDao.class);
		assertCompanyRows(dao.list(new Page(2)), dao.getAllCustomSearch());
		assertEquals(3, dao.search(new Page(2)).getTotalCount());
	}

	@Test
	public void chartListViewDao() throws Exception {
		ChartListViewDao dao = context.getBean(ChartListViewDao.class);
		assertCompanyRows(dao.list(new Page(2)), dao.getAllChartListView());
		assertEquals(3, dao.search(new Page(2)).getTotalCount());
	}

	@Test
	public void chartDatabaseSettingDao() throws Exception {
		ChartDatabaseSettingDao dao = context.getBean(ChartDatabaseSettingDao.class);
		assertCompanyRows(dao.list(new Page(2)), dao.getAllDatabaseSetting());
		assertEquals(3, dao.search(new Page(2)).getTotalCount());
	}

	@Test
	public void chartDatasourceDaoSearchesByPartOfTheName() throws Exception {
		ChartDatasourceDao dao = context.getBean(ChartDatasourceDao.class);
		assertCompanyRows(dao.list(new Page(2)), dao.getAllGoalDatasource());
		Page<ChartDatasource> found = dao.search(new Page<ChartDatasource>(10), "sale");
		assertEquals(2, found.getTotalCount());
		// This checks order as well as count: sales must come before wholesale.
		assertEquals("sales", found.getResult().get(0).getName());
		assertEquals("wholesale", found.getResult().get(1).getName());
		assertEquals(3, dao.search(new Page<ChartDatasource>(10), "").getTotalCount());
	}

	@Test
	public void updateTimestampDaoPagesTheWatermarks() {
		jdbc("TP").update("insert into UpdateTimestamp(tableName) values ('a'), ('b'), ('c')");
		// The count is taken after the insert rather than assumed to be 3, since other tests
		// sharing the database may also add UpdateTimestamp rows.
		long total = count("UpdateTimestamp");
		Page page = context.getBean(UpdateTimestampDao.class).search(new Page(2));
		assertEquals(total, page.getTotalCount());
		assertEquals(2, page.getResult().size());
	}
}
