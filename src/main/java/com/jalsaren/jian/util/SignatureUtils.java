/*
 * Reads a package's signing certificates from PackageManager and can turn one into a lowercase hex
 * digest. getSignatureHash chains getSignatures and digest. UpdateManager calls getSignatures
 * directly to compare an archive's signers with the installed app's.
 */
package com.jalsaren.jian.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtils {
    /**
     * 获取签名信息的摘要值
     *
     * @param packageName 应用包名
     */
    public static String getSignatureHash(Context context, String packageName, String signMethod) {
        Signature[] signs = getSignatures(context, packageName);
        String hash = null;
        // Only the first signature is hashed. A package that is not installed, an unrecognized
        // method, or an empty array, leaves the result null.
        if (signs == null)
            return null;
        for (Signature sig : signs) {
            if ("MD5".equals(signMethod)) {
                hash = digest(sig, "MD5");
                break;
            } else if ("SHA1".equals(signMethod)) {
                hash = digest(sig, "SHA1");
                break;
            } else if ("SHA256".equals(signMethod)) {
                hash = digest(sig, "SHA256");
                break;
            }
        }
        return hash;
    }

    /**
     * 获取签名
     *
     * @param packageName 应用包名
     */
    public static Signature[] getSignatures(Context context, String packageName) {
        // Stays null when the package isn't installed, and callers must check for that.
        Signature[] sig = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            sig = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sig;
    }

    /**
     * @param signMethod 签名方式
     */
    public static String digest(Signature sig, String signMethod) {
        byte[] signature = sig.toByteArray();
        // Returned as is when MessageDigest doesn't recognise the algorithm name.
        String fingerprint = "error!";
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(signMethod);
            if (null != md) {
                //签名算法
                byte[] digest = md.digest(signature);
                //字符转换
                StringBuilder hexString = new StringBuilder();
                for (byte aByte : digest) {
                    // Adding 0x100 forces three hex digits, and the first is dropped. Byte -1
                    // becomes 0x1ff, giving "ff"; byte 5 becomes 0x105, giving "05". So each byte
                    // yields exactly two lowercase digits.
                    hexString.append(Integer.toHexString(0x0100 + (aByte & 0x00FF)).substring(1, 3));
                }
                fingerprint = hexString.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return fingerprint;
    }
}
