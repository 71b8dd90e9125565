/*
 * Checks IntegrationManager on attachment strings made of "id|~|name" entries joined by "s~s":
 * copying named source rows into local MFG_USE_FILE rows and the upload folder, saving a blob as a
 * new row and file, and deleting named rows. Each test uses the Spring bean and a Hibernate
 * session opened for the test and closed after it. sourceFiles reseeds FPM rows 301 to 303 before
 * each copy, and the assert helpers resolve every returned entry to its local row.
 */
package com.obbelor.util.useFile.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbelor.test.ContextTestBase;
import com.obbelor.util.exception.AmbFrameException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Test;

public class IntegrationManagerTest extends ContextTestBase {
	/**
	 * The tests read written files back from the supplierFile subfolder of the folder named by the
	 * common.upload.file.path system property.
	 */
	private static final File FOLDER = new File(System.getProperty("common.upload.file.path"), "supplierFile");
	private IntegrationManager manager = context.getBean(IntegrationManager.class);
	/**
	 * JUnit builds a new instance for each test, so each test gets its own session, which
	 * closeSession releases.
	 */
	private Session session = context.getBean(SessionFactory.class).openSession();

	@After
	public void closeSession() {
		session.close();
	}

	private static byte[] bytes(int size, char c) {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) c);
		return bytes;
	}

	/** source attachments in the FPM database: 301 small, 302 over 8 KiB, 303 with its id in its name */
	private static String sourceFiles() {
		// Deleting rows above 300 first keeps the inserts from clashing with rows left by an
		// earlier test.
		jdbc("FPM").update("delete from MFG_USE_FILE where ID > 300");
		for (int id = 301; id <= 303; id++) {
			// Row 302 gets 9000 bytes, past 8192, and the others 10; the fill letter is 'a' + id -
			// 301, so 301 is 'a', 302 'b' and 303 'c'.
			jdbc("FPM").update("insert into MFG_USE_FILE values (?, 1, 'fpm', ?, 'txt', ?)", id, "report" + id + ".txt", bytes(id == 302 ? 9000 : 10, (char) ('a' + id - 301)));
		}
		return "301|~|report301.txts~s302|~|report302.txts~s303|~|report303.txt";
	}

	private static Map<String, Object> useFile(String id) {
		return local("select * from MFG_USE_FILE where id = ?", Long.valueOf(id)).get(0);
	}

	/** each entry names a local row holding the whole source file, under its own name */
	private static void assertCopied(String files) {
		String[] entries = files.split("s~s");
		assertEquals(3, entries.length);
		for (int i = 0; i < 3; i++) {
			String[] f = entries[i].split("\\|~\\|");
			int source = 301 + i;
			assertEquals("report" + source + ".txt", f[1]);
			Map<String, Object> row = useFile(f[0]);
			assertEquals(f[1], row.get("FILE_NAME"));
			// Index i maps back to source 301 + i, so entry 1 must hold 9000 'b' bytes and the
			// others 10 bytes each.
			assertArrayEquals(bytes(source == 302 ? 9000 : 10, (char) ('a' + i)), (byte[]) row.get("blob_Value"));
		}
	}

	@Test
	public void integrationFileStoresSourceFilesAsLocalUseFiles() throws Exception {
		String files = manager.integrationFile(sourceFiles(), jdbc("FPM"), session);
		assertCopied(files);
		// The second entry's row must record the full 9000-byte length as fileSize.
		assertEquals(9000L, useFile(files.split("s~s")[1].split("\\|~\\|")[0]).get("fileSize"));
		// integrationFile also writes the file under its name in the upload folder, here
		// report303.txt with ten 'c' bytes.
		assertArrayEquals(bytes(10, 'c'), Files.readAllBytes(new File(FOLDER, "report303.txt").toPath()));
	}

	@Test
	public void integrationFile1CopiesSourceFilesIntoTheTpDatabase() {
		long max = context.getBean(UseFileManager.class).selectMax();
		String files = manager.integrationFile1(sourceFiles(), jdbc("FPM"), 7L, "copier");
		// New rows must be numbered on from the current maximum, so the third entry gets max + 3;
		// with max 40 the rows are 41, 42 and 43.
		assertEquals(max + 3, Long.parseLong(files.split("s~s")[2].split("\\|~\\|")[0]));
		assertCopied(files);
		assertEquals("copier", useFile(String.valueOf(max + 1)).get("CREATOR_NAME"));
		// Creator name and company come from the arguments, not from the settings.
		assertEquals(7L, useFile(String.valueOf(max + 1)).get("company_id"));
		// a failing lookup is reported, not returned as a copy
		jdbc("FPM").execute("alter table MFG_USE_FILE rename to MFG_USE_FILE_OFF");
		try {
			manager.integrationFile1("301|~|report301.txt", jdbc("FPM"), 7L, "copier");
			fail("no AmbFrameException");
		} catch (AmbFrameException e) {
			assertEquals(max + 3, (long) context.getBean(UseFileManager.class).selectMax());
		} finally {
			jdbc("FPM").execute("alter table MFG_USE_FILE_OFF rename to MFG_USE_FILE");
		}
	}

	@Test
	public void saveFile1WritesTheFileAndStoresIt() throws Exception {
		// Creator and company are not passed in; the asserted admin and 1 come from the configured
		// context settings.
		Long id = manager.saveFile1(Hibernate.createBlob(bytes(100, 'x')), "note.txt", "txt", session);
		Map<String, Object> row = useFile(id.toString());
		assertArrayEquals(bytes(100, 'x'), (byte[]) row.get("blob_Value"));
		assertEquals(100L, row.get("fileSize"));
		assertEquals("txt", row.get("TYPE"));
		assertEquals("admin", row.get("CREATOR_NAME"));
		assertEquals(1L, row.get("company_id"));
		assertArrayEquals(bytes(100, 'x'), Files.readAllBytes(new File(FOLDER, "note.txt").toPath()));
		// a failing save is thrown, with its transaction rolled back
		try {
			// The 300-character type is what makes this save fail.
			manager.saveFile1(Hibernate.createBlob(bytes(1, 'x')), "note.txt", StringUtils.repeat("t", 300), session);
			fail("no exception");
		} catch (HibernateException e) {
			assertFalse(session.getTransaction().isActive());
		}
		// saves of one name from several threads keep each file whole
		List<Callable<Boolean>> saves = new ArrayList<Callable<Boolean>>();
		// Forty saves of same.txt on four threads, each 100000 bytes of one of four letters chosen
		// by i % 4; every task opens and closes its own session and must read back exactly its own
		// bytes.
		for (int i = 0; i < 40; i++) {
			final byte[] body = bytes(100000, (char) ('a' + i % 4));
			saves.add(() -> {
				Session own = context.getBean(SessionFactory.class).openSession();
				try {
					return Arrays.equals(body, (byte[]) useFile(manager.saveFile1(Hibernate.createBlob(body), "same.txt", "txt", own).toString()).get("blob_Value"));
				} finally {
					own.close();
				}
			});
		}
		ExecutorService threads = Executors.newFixedThreadPool(4);
		try {
			for (Future<Boolean> saved : threads.invokeAll(saves)) {
				assertTrue(saved.get());
			}
		} finally {
			threads.shutdown();
		}
	}

	@Test
	public void deleteOldFileDeletesTheNamedUseFiles() throws Exception {
		Long first = manager.saveFile1(Hibernate.createBlob(bytes(1, 'a')), "a.txt", "txt", session);
		Long second = manager.saveFile1(Hibernate.createBlob(bytes(1, 'b')), "b.txt", "txt", session);
		// The third id names no row and must be passed over without an error.
		manager.deleteOldFile(first + "|~|a.txts~s" + second + "|~|b.txts~s999999|~|missing.txt");
		assertEquals(0, count("MFG_USE_FILE where id in (?, ?)", first, second));
	}

	@Test
	public void edgeCases() throws Exception {
		// a missing source row: integrationFile fails, integrationFile1 writes an empty row under a new id
		try {
			manager.integrationFile("999|~|gone.txt", jdbc("FPM"), session);
			fail("no exception");
		} catch (NullPointerException e) {
		}
		String copied = manager.integrationFile1("999|~|gone.txt", jdbc("FPM"), 1L, "admin");
		// The returned id names the new row, which has no file name.
		assertNull(useFile(copied.split("\\|~\\|")[0]).get("FILE_NAME"));
		// 5 MiB and over: the placeholder text
		Long big = manager.saveFile1(Hibernate.createBlob(new byte[5242880]), "big.bin", "bin", session);
		assertArrayEquals("文件太大，无法集成，请从原数据查看".getBytes(), (byte[]) useFile(big.toString()).get("blob_Value"));
		// empty and null strings come back as they are
		assertEquals("", manager.integrationFile("", jdbc("FPM"), session));
		assertNull(manager.integrationFile1(null, jdbc("FPM"), 1L, "admin"));
		// A null string must return without throwing.
		manager.deleteOldFile(null);
		// a name that leaves the folder
		try {
			manager.saveFile1(Hibernate.createBlob(bytes(1, 'z')), "..", "txt", session);
			fail("no IOException");
		} catch (IOException e) {
			// ".." resolves to the parent of the upload folder; the save must throw IOException
			// and no file named z may appear in that parent.
			assertEquals(0, new File(FOLDER, "..").getCanonicalFile().listFiles((dir, name) -> name.equals("z")).length);
		}
	}
}
