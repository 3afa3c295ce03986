/*
 * Immutable record of one parsed TLV: the tag width, the first and second tag bytes (the second is
 * zero for one-byte tags), the byte length, and the value as uppercase hex.
 */
package com.zenrebex.anf01.lib.model;

/**
 * 一个TLV：标签(1或2字节)、长度和十六进制的值
 */
public class TLVModel {

	private int tLen;
	private char tag;
	private char tag2;
	private int len;
	private String value;

	public TLVModel(int tLen, char tag, char tag2, int len, String value) {
		this.tLen = tLen;
		this.tag = tag;
		this.tag2 = tag2;
		this.len = len;
		this.value = value;
	}

	/** 标签的字节数，1或2 */
	public int getTLen() {
		return tLen;
	}

	public char getTag() {
		return tag;
	}

	public char getTag2() {
		return tag2;
	}

	public int getLen() {
		return len;
	}

	/** 值的大写十六进制字符串 */
	public String getValue() {
		return value;
	}
}
