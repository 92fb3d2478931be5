/*
 * Shared mall constants: image file extensions as an unmodifiable lowercase list with leading
 * dots, plus field keys for goods number, picture and thumbnail.
 */
package kd.scm.malcore.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * @Description:商城常量类
 */

public class MalConstant {

    public static final List<String> IMG_NAME_LIST = Collections.unmodifiableList(Arrays.asList(".bmp", ".gif", ".jpg", ".png", ".jpeg"));
    public static final String GOODS_KEY = "number";

    public static final String PICTURE = "picture";
    public static final String THUMBNAIL = "thumbnail";
}
