/*
 * Accepts every file name when the mask is "*", otherwise only names ending with it; the directory
 * is ignored.
 */
package ru.dorvevio.bank;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Фильтр файлов по окончанию имени ("*" - все файлы)
 */
public final class  MaskEndFilter implements FilenameFilter {
    String mask;

    public MaskEndFilter(String sMask) {
        mask = sMask;
    }

    public boolean accept(File dir, String name) {
        boolean result = false;
        if (mask.equals("*")) {
            result = true;
        } else {
            // Case-sensitive: ".txt" accepts a.txt, not a.TXT.
            if (name.endsWith(mask))
                result = true;
        }
        return result;
    }
}
