/*
 * Declares an empty class that holds no fields and defines no behaviour.
 */
package com.talrolor.otp.request;

public class KichHoatReponse {
}
