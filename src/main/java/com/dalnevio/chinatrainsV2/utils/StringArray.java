package com.dalnevio.chinatrainsV2.utils;

/**
 * The five phrase lists of CPActivity: title, content and asset clip of each row.
 */
public class StringArray {
    public static String[] one_title = {""};
    public static String[] one_content = {""};
    public static String[] one_mp4 = {""};
    public static String[] two_title = {""};
    public static String[] two_content = {""};
    public static String[] two_mp4 = {""};
    public static String[] three_title = {""};
    public static String[] three_content = {""};
    public static String[] three_mp4 = {""};
    public static String[] four_title = {""};
    public static String[] four_content = {""};
    public static String[] four_mp4 = {""};
    public static String[] five_title = {""};
    public static String[] five_content = {""};
    public static String[] five_mp4 = {""};
}
