/*
 * Pairs a part name with either a text value or, through the second constructor, a file body whose
 * value is set to null.
 */
package com.veldevik.lib.object;

import org.apache.http.entity.mime.content.ByteArrayBody;

public class Data_Request {
	public String name = "";
	public String value = "";
	public ByteArrayBody file = null;
	
	public Data_Request( String _name, String _value) {
		name = _name;
		value = _value;
	}
	
	public Data_Request( String _name, ByteArrayBody _file) {
		name = _name;
		value = null;
		file = _file;
	}
}
