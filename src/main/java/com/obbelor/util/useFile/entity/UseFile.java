/*
 * A JPA entity mapped to the MFG_USE_FILE table that holds one stored file: its name, type, size,
 * path, a use flag, audit fields and the content as a database blob. Column names are given
 * explicitly for companyId, creator, fileName and blobValue, and the other fields take the
 * provider's default names. UseFileManager reads the largest id of this entity and deletes its
 * rows.
 */
package com.obbelor.util.useFile.entity;

import java.sql.Blob;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * 附件通用服务的文件
 */
@Entity
@Table(name = "MFG_USE_FILE")
public class UseFile {
	@Id
	@GeneratedValue
	private Long id;
	@Column(name = "company_id")
	private Long companyId;
	/**
	 * The Java field creator maps to CREATOR_NAME, so SQL written against the column must use that
	 * name.
	 */
	@Column(name = "CREATOR_NAME")
	private String creator;
	private Date createdTime;
	private String modifier;
	private Date modifiedTime;
	@Column(name = "FILE_NAME")
	private String fileName;
	private String type;
	/**
	 * The content is stored as a large object in the blob_Value column, and the Blob type leaves
	 * reading the bytes to the caller.
	 */
	@Lob
	@Column(name = "blob_Value")
	private Blob blobValue;
	private Long fileSize;
	private String path;
	/**
	 * This is Boolean, so a row may hold null as well as true or false.
	 */
	private Boolean isUse;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public Date getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Date modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Blob getBlobValue() {
		return blobValue;
	}

	public void setBlobValue(Blob blobValue) {
		this.blobValue = blobValue;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Boolean getIsUse() {
		return isUse;
	}

	public void setIsUse(Boolean isUse) {
		this.isUse = isUse;
	}
}
