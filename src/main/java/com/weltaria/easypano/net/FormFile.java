package com.weltaria.easypano.net;

/**
 * A file sent in a multipart form: its file name, its bytes and the form field it goes under.
 */
public class FormFile {

	private String fileName;
	private byte[] data;
	private String formName;

	public FormFile(String fileName, byte[] data, String formName) {
		this.fileName = fileName;
		this.data = data;
		this.formName = formName;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormName() {
		return formName;
	}

}
