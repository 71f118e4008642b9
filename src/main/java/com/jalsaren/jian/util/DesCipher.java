package com.jalsaren.jian.util;

/**
 * Not a working decoder. The hidden values it would decrypt are not in the project, so
 * decryptHex always throws and MainActivity.initConfig leaves the fields as they are.
 */
public class DesCipher {

    public DesCipher(String key) {
    }

    public String decryptHex(String hex) {
        throw new UnsupportedOperationException("DesCipher is not a working decoder");
    }
}
