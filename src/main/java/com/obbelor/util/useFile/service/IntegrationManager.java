/*
 * Copies attachment records between databases and rewrites attachment lists to point at the
 * copies. A list is a string of entries joined by "s~s", each entry an id followed by "|~|" and
 * further fields. integrationFile1 reads each referenced MFG_USE_FILE row from the given
 * JdbcTemplate and inserts a copy into the tpdbDataJdbcTemplate data source. integrationFile
 * instead passes each blob to saveFile1, which writes it to a local folder and saves a new UseFile
 * through the given Hibernate session. Both return the list with each copied entry's id replaced,
 * and deleteOldFile deletes the records a list refers to.
 */
package com.obbelor.util.useFile.service;

import com.obbelor.util.exception.AmbFrameException;
import com.obbelor.util.useFile.entity.UseFile;
import com.norteksoft.acs.service.AcsUtils;
import com.norteksoft.product.util.ContextUtils;
import com.norteksoft.product.util.PropUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
// 默认将类中的所有函数纳入事务管理.
@Transactional
public class IntegrationManager {
	@Autowired
	private AcsUtils acsUtils;
	
	@Autowired
	private UseFileManager useFileManager;
	
	/**
	 * Target of integrationFile1's inserts; its data source is also the one the finally block
	 * releases against.
	 */
	@Resource(name = "tpdbDataJdbcTemplate")
	private JdbcTemplate jdbcTemplatetp;  //供应商数据源
	
	public String integrationFile1(String fullName,JdbcTemplate jdbcTemplate,Long companyId,String userLoginName){
		if(fullName==null||"".equals(fullName)){
			return fullName;
		}
		// The limit of -1 keeps trailing empty entries, so the join at the end restores every
		// separator; "12|~|xs~s" splits to ["12|~|x",""] and rejoins unchanged.
		String[] files = fullName.split("s~s", -1);
		for(int i=0;i<files.length;i++){
			String file = files[i];
			if(StringUtils.isNotEmpty(file)){
				// Only entries with at least two parts are copied, with f[0] as the source id;
				// other entries are returned as they are.
				String [] f = file.split("\\|~\\|");
				if(f.length>1){
					PreparedStatement pstmt=null;
			        Connection con=null;
			        Blob blob =null;
			        ResultSet rset = null;
			        String fileName=null;
			        String type=null;
			        Long maxId = null;
				    try { 
				    	// DataSourceUtils may hand back a transaction-bound connection, which is
				    	// why it is released through DataSourceUtils rather than closed.
				    	con=DataSourceUtils.getConnection(jdbcTemplate.getDataSource());
				        pstmt = con.prepareStatement("SELECT FILE_NAME,TYPE,blob_Value FROM MFG_USE_FILE  v where  v.id =? ");
				        pstmt.setString(1, f[0]);
				        rset = pstmt.executeQuery();
				        // With no matching row, fileName, type and blob stay null and those nulls
				        // are what get inserted.
				        if(rset.next()){
				        	fileName = rset.getString(1);
				        	type = rset.getString(2);
				        	blob =rset.getBlob(3);
				        }
				        //从MFG_USE_FILE中查出文件信息，从供应商的的MFG_USE_FILE 中保存相应文件信息 
						JdbcUtils.closeResultSet(rset);
						// The source connection is released and con cleared before switching, so
						// the finally block only releases the target connection, which matches
						// jdbcTemplatetp.
						rset = null;
						JdbcUtils.closeStatement(pstmt);
						DataSourceUtils.releaseConnection(con,jdbcTemplate.getDataSource());
						con = null;
						con=DataSourceUtils.getConnection(jdbcTemplatetp.getDataSource());
						pstmt = con.prepareStatement("insert into MFG_USE_FILE (id,company_id,CREATOR_NAME,FILE_NAME,TYPE,blob_Value) values (?,?,?,?,?,?)");
						// The new id is one above whatever selectMax returns; 41 gives 42.
						maxId = useFileManager.selectMax();
						maxId = maxId+1;
						pstmt.setObject(1, maxId);
						pstmt.setObject(2, companyId);
						pstmt.setObject(3, userLoginName);
						pstmt.setObject(4, fileName);
						pstmt.setObject(5, type);
						pstmt.setObject(6, blob);
						// 执行语句
						pstmt.executeUpdate();
					} catch (SQLException e) {
						// Any SQLException stops the loop, so entries after the failing one are
						// not copied.
						throw new AmbFrameException("集成附件失败!", e);
					}finally {
						JdbcUtils.closeResultSet(rset);
						JdbcUtils.closeStatement(pstmt);
						//关闭连接(此时为TP库的连接)
						DataSourceUtils.releaseConnection(con,jdbcTemplatetp.getDataSource());
					}
				    // Only this entry's id is replaced by the new id.
				    files[i]=maxId+file.substring(f[0].length());
				}
			}
		}
		// Rejoining with the same separator keeps entry order and count.
		return StringUtils.join(files,"s~s");
	}
	public String integrationFile(String fullName,JdbcTemplate jdbcTemplate,Session session){
		if(fullName==null||"".equals(fullName)){
			return fullName;
		}
		String[] files = fullName.split("s~s", -1);
		for(int i=0;i<files.length;i++){
			String file = files[i];
			if(StringUtils.isNotEmpty(file)){
				String [] f = file.split("\\|~\\|");
				if(f.length>1){
					PreparedStatement pstmt=null;
			        Connection con=null;
			        Blob blob =null;
			        ResultSet rset = null;
			        String fileName=null;
			        String type=null;
				    try { 
				    	con=DataSourceUtils.getConnection(jdbcTemplate.getDataSource());
				        pstmt = con.prepareStatement("SELECT FILE_NAME,TYPE,blob_Value FROM MFG_USE_FILE  v where  v.id =? ");
				        pstmt.setString(1, f[0]);
				        rset = pstmt.executeQuery();
				        if(rset.next()){
				        	fileName = rset.getString(1);
				        	type = rset.getString(2);
				        	blob =rset.getBlob(3);
				        }
					} catch (SQLException e) {
						throw new AmbFrameException("集成附件失败!", e);
					}finally {
						JdbcUtils.closeResultSet(rset);
						JdbcUtils.closeStatement(pstmt);
						//关闭连接
						DataSourceUtils.releaseConnection(con,jdbcTemplate.getDataSource());
					}
					Long fileId =null;
					try {
						// Checked errors from saveFile1 are printed and swallowed, leaving fileId
						// null.
						fileId = this.saveFile1(blob, fileName, type, session);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// A failed save leaves the entry with its original id.
					if(fileId!=null){
				    	files[i]=fileId+file.substring(f[0].length());
					}
				}
			}
		}
		return StringUtils.join(files,"s~s");
	}
	/**
	 * Synchronized on this bean because every call empties and reuses the same supplierFile
	 * folder, so parallel calls would delete each other's files.
	 */
	public synchronized Long saveFile1(Blob blob,String fileName,String type,Session session) throws FileNotFoundException, IOException, SQLException{
		String prop = PropUtils.getProp("common.upload.file.path");
		if (!prop.endsWith("/") && !prop.endsWith("\\")) {
			prop += "/";
		}
		prop+="supplierFile";
		File f = new File(prop);
		if (!f.exists()) {//如果文件夹不存在，就创建一下
			f.mkdir();
		}
		// The shared folder is emptied before every save, so it only ever holds the file currently
		// being transferred; saves run one at a time.
		File[] listFiles = f.listFiles();
		for (File file2 : listFiles) {
			// If a delete fails, a garbage collection is requested and the delete tried once more;
			// the second result is not checked.
			boolean flag = file2.delete();//删除该文件夹中的文件
			if (!flag) {
				System.gc();
				file2.delete();
			}
		}
		OutputStream fo = null;
		BufferedOutputStream out = null;
		// getName drops any directory part of fileName, and a null fileName becomes the name
		// "null".
		String name = prop +"/"+ new File(String.valueOf(fileName)).getName();
		File file = new File(name);
		File parent = file.getCanonicalFile().getParentFile();
		// The canonical parent must be the supplierFile folder itself, otherwise nothing is
		// written and IOException is thrown.
		if (parent == null || !parent.equals(f.getCanonicalFile())) {
			throw new IOException("Invalid file name: " + fileName);
		}
		FileInputStream fis = null;
		Long id=null;
		Transaction tran = null;
		try {
			UseFile useFile=new UseFile();
			fo = new FileOutputStream(name, true);
			out = new BufferedOutputStream(fo);
			// Blobs of 5242880 bytes or more are replaced by a short text message; a 6000000-byte
			// blob stores only that message.
			if((int)blob.length()<5242880){
				out.write(blob.getBytes(1, (int)blob.length()));
			}else{
				String s = "文件太大，无法集成，请从原数据查看";
				out.write(s.getBytes());
			}
			out.flush();
			
			//将相应信息存放到MFG_USE_FILE表
			//文件存储在本地
			useFile.setIsUse(false);
			useFile.setPath(null);
			useFile.setCreatedTime(new Date());
			useFile.setCreator(ContextUtils.getUserName());
			useFile.setModifiedTime(useFile.getCreatedTime());
			useFile.setModifier(useFile.getCreator());
			useFile.setCompanyId(ContextUtils.getCompanyId());
		
			//文件保存到数据库
			fis = new FileInputStream(file);
			useFile.setBlobValue(Hibernate.createBlob(fis));
			useFile.setFileSize(useFile.getBlobValue().length());
			useFile.setFileName(fileName);
			useFile.setType(type);
			
			// A transaction of its own is begun and committed on the caller's session; clear
			// afterwards detaches the saved entity, while its id stays readable.
			tran = session.beginTransaction();
			session.save(useFile);
			tran.commit();
			session.flush();
			session.clear();
			id = useFile.getId();
		} catch (Exception e) {
			// Rollback runs only while the transaction is still active, then the original
			// exception is rethrown.
			if (tran != null && tran.isActive()) tran.rollback();
			throw e;
		} finally {
			// Each stream is closed separately so one close failure does not skip the others.
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (fo != null)
				try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return id;
		}
	
	/**
	 * 删除旧文件
	 * @param fullName
	 */
	public void deleteOldFile(String fullName){
		// A null or empty list means there is nothing to delete.
		if(!StringUtils.isNotEmpty(fullName)){
			return;
		}
		// Trailing empty entries are dropped here, which does not matter because nothing is
		// rejoined.
		String[] fileNames = fullName.split("s~s");
		for(String fileName:fileNames){
			if(StringUtils.isNotEmpty(fileName)){
				String [] fileInfo = fileName.split("\\|~\\|");
				if(fileInfo.length>1){
					// Long.valueOf throws NumberFormatException if the first part is not a number.
					if(useFileManager.isExistUseFile(Long.valueOf(fileInfo[0]))){
						useFileManager.delete(Long.valueOf(fileInfo[0]));
					}
				}
			}
		}
	}
}
