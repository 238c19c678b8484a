package com.talrolor.otp.enums;

/**
 * Những biến truyền vào để xử lý cho các trường hợp 
 */
public class CbUtils {
    /**
     * Fields are public and non-final, so any caller can reassign these shared codes at runtime.
     */
    public static int iSUCCESS= 1000;
    public static int iERROR_EXCEPTION= 1001;
    public static String sSUCCESS = "Thành công";
    public static String sERROR_EXCEPTION = "Lỗi không xác định được nguyên nhân";
}
