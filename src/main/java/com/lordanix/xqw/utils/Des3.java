package com.lordanix.xqw.utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES 加密（密码和拼进网页地址的用户 id）。
 * 结果是 Base64（标准字母表，不换行）。服务端用同样的算法、密钥和向量解密：
 * 算法 {@link #ALGORITHM}，密钥 {@link #SECRET_KEY}（24 字节），向量 {@link #IV}，字符集 {@link #ENCODING}。
 * 原来的密钥未知，这是替代的密钥。
 */
public class Des3 {
	/** 24 字节密钥 */
	public static final String SECRET_KEY = "xqw-standin-3des-key-24b";
	/** 8 字节向量 */
	public static final String IV = "01234567";
	public static final String ALGORITHM = "DESede/CBC/PKCS5Padding";
	public static final String ENCODING = "utf-8";

	public static String encode(String plainText) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(SECRET_KEY.getBytes(ENCODING));
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		Key deskey = keyfactory.generateSecret(spec);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		IvParameterSpec ips = new IvParameterSpec(IV.getBytes(ENCODING));
		cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
		byte[] encryptData = cipher.doFinal(plainText.getBytes(ENCODING));
		return Base64.encodeBytes(encryptData);
	}
}
