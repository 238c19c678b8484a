/*
 * Serves the signed-in customer's own KhachhangOTP record under /otp/khachhang. The endpoints let
 * the customer activate or deactivate it, read it, change its password and page through its
 * KhachhangYeucau history. A system-side endpoint also reads a record by usernamehethong. The
 * activate and deactivate endpoints share two repository calls: a lookup by username, then a
 * second lookup by id whose trangthaikichhoat value decides whether the change is allowed. Every
 * outcome, including caught exceptions, is answered with HTTP 200. Success or failure is carried
 * only in the ResponseData code and message.
 */
package com.talrolor.otp.controller;

import com.talrolor.otp.entities.KhachhangOTP;
import com.talrolor.otp.entities.KhachhangYeucau;
import com.talrolor.otp.enums.CbUtils;
import com.talrolor.otp.enums.ResponeKhachhangOtp;
import com.talrolor.otp.enums.ResponseData;
import com.talrolor.otp.repository.KhachhangOTPRepository;
import com.talrolor.otp.repository.KhachhangYeucauRepository;
import com.talrolor.otp.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/otp/khachhang")
public class KhachhangOTPController {
	private static final Logger logger = LoggerFactory.getLogger(KhachhangOTP.class);
	

	   @Autowired
	    private BCryptPasswordEncoder encoder;
	   @Autowired
	    private KhachhangOTPRepository khachhangOTPRepository;
	   @Autowired
	    private KhachhangYeucauRepository khachhangYeucauRepository;
	   
	   /**
	    * Activation needs the caller's makichhoat and a MobileToken. On success the record's
	    * otpKey is returned as data.
	    */
	   @PostMapping("/kichhoat")
		public ResponseEntity kichHoatKhachhangOtp(@RequestParam String makichhoat,@RequestParam String MobileToken) {
			try {
				// The principal is cast to UserDetails. If it is of another type, the
				// ClassCastException is caught below and returns the generic error.
				UserDetails userDetails = (UserDetails) SecurityContextHolder.getContext().getAuthentication()
						.getPrincipal();
				System.out.println(userDetails.getUsername());
				if (userDetails.getUsername() != null && !userDetails.getUsername().equals("")) {
					Optional<KhachhangOTP> check = khachhangOTPRepository
							.findByUsernameotpAndTrangthaikichhoat(userDetails.getUsername());


					if (check.isPresent()) {
						KhachhangOTP khachhangOTP = check.get();
						// The code is checked before the current state. A wrong code therefore
						// gets the incorrect-code message even when the record is already active.
						if (khachhangOTP.getMakichhoat().equals(makichhoat)) {
							// The record is read again by id to get its stored trangthaikichhoat.
							// Only the value 1 blocks activation; a missing row lets activation go
							// ahead.
							Optional<KhachhangOTP> checkTrangthai = khachhangOTPRepository
									.findByIdAndTrangthaikichhoat(khachhangOTP.getId());
							if (checkTrangthai.isPresent() && checkTrangthai.get().getTrangthaikichhoat() == 1) {
								return new ResponseEntity<ResponseData>(
										new ResponseData(CbUtils.iERROR_EXCEPTION, "Khách hàng OTP đã được kích hoạt"),
										HttpStatus.OK);
							}
							// These three fields change together. The mobile token is overwritten
							// on every successful activation.
							khachhangOTP.setTrangthaikichhoat(1);
							khachhangOTP.setNgaykichhoatnguoidung(new Date().toInstant());
							khachhangOTP.setMobiletoken(MobileToken);
							khachhangOTP = khachhangOTPRepository.save(khachhangOTP);

							// The returned otpKey is taken from the entity that save returned, not
							// from the one that was loaded.
							return new ResponseEntity<ResponseData>(
									new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, khachhangOTP.getOtpKey()),
									HttpStatus.OK);
						}
						return new ResponseEntity<ResponseData>(
								new ResponseData(CbUtils.iERROR_EXCEPTION, "Mã kích hoạt không chính xác"),
								HttpStatus.OK);
					}
					return new ResponseEntity<ResponseData>(
							new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm thấy khách hàng"), HttpStatus.OK);
				} else {
					return new ResponseEntity<ResponseData>(
							new ResponseData(CbUtils.iERROR_EXCEPTION, "Usernameotp null"), HttpStatus.OK);

				}
			} catch (Exception e) {
				// Any failure is logged and turned into the generic error code, still with HTTP
				// 200.
				logger.error("Lỗi kích hoạt khách hàng otp: " + e);
				return new ResponseEntity<ResponseData>(
						new ResponseData(CbUtils.iERROR_EXCEPTION, CbUtils.sERROR_EXCEPTION), HttpStatus.OK);
			}

		}
	   
	   
	   /**
	    * Deactivation mirrors activation but takes no input. The username comes from
	    * Authentication.getName, so no cast to UserDetails is needed.
	    */
	   @PostMapping("/huykichhoat")
		public ResponseEntity huykichHoatKhachhangOtp() {
			try {
				String usernameotp = SecurityContextHolder.getContext().getAuthentication().getName();
				if (usernameotp != null && !usernameotp.equals("")) {
					Optional<KhachhangOTP> check = khachhangOTPRepository
							.findByUsernameotpAndTrangthaikichhoat(usernameotp);
					if (check.isPresent()) {
						KhachhangOTP khachhangOTP = check.get();

						Optional<KhachhangOTP> checkTrangthai = khachhangOTPRepository
								.findByIdAndTrangthaikichhoat(khachhangOTP.getId());

						// Only an explicit 0 on the re-read record stops deactivation; a missing
						// row lets it proceed.
						if (checkTrangthai.isPresent() && checkTrangthai.get().getTrangthaikichhoat() == 0) {
							return new ResponseEntity<ResponseData>(
									new ResponseData(CbUtils.iERROR_EXCEPTION, "Khách hàng OTP chưa được kích hoạt"),
									HttpStatus.OK);
						}
						khachhangOTP.setTrangthaikichhoat(0);
						// ngaykichhoatnguoidung is also overwritten on deactivation, so it holds
						// the time of the last state change in either direction.
						khachhangOTP.setNgaykichhoatnguoidung(new Date().toInstant());

						// The whole saved entity is returned as data.
						return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS,
								khachhangOTPRepository.save(khachhangOTP)), HttpStatus.OK);
					}
					return new ResponseEntity<ResponseData>(
							new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm thấy khách hàng"), HttpStatus.OK);
				} else {
					return new ResponseEntity<ResponseData>(
							new ResponseData(CbUtils.iERROR_EXCEPTION, "Usernameotp null"), HttpStatus.OK);

				}
			} catch (Exception e) {
				logger.error("Lỗi hủy kích hoạt khách hàng otp: " + e);
				return new ResponseEntity<ResponseData>(
						new ResponseData(CbUtils.iERROR_EXCEPTION, CbUtils.sERROR_EXCEPTION), HttpStatus.OK);
			}

		}
	   /**
	    * On an empty lookup, get() throws NoSuchElementException, which is caught and logged. A
	    * missing record therefore gets the same generic error as any other failure.
	    */
	   @PostMapping("/khachhangotp/{usernamehethong}")
		public ResponseEntity getKhachhangOtp(@PathVariable String usernamehethong) {
			try {
				Optional<KhachhangOTP> checkTrangthai = khachhangOTPRepository
						.findByUsernamehethongAndTrangthaikichhoat(usernamehethong);

				return new ResponseEntity<ResponseData>(
						new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, checkTrangthai.get()), HttpStatus.OK);
			} catch (Exception e) {
				logger.error("Lỗi get khách hàng otp: " + e);
				return new ResponseEntity<ResponseData>(
						new ResponseData(CbUtils.iERROR_EXCEPTION, CbUtils.sERROR_EXCEPTION), HttpStatus.OK);
			}

		}
	   @GetMapping("/getlistkhyeucau")
		public ResponseEntity getListKhachhangOtp(@RequestParam(value = "date", required = false) String strDate, @RequestParam("limit") Integer limit) {
			try {

				String username = Utils.getUsername();
				// Only null is rejected here; an empty username reaches the repository.
				if (username == null) {
					return new ResponseEntity<ResponseData>(
							new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm thấy khách hàng otp"), HttpStatus.OK);
				}
				List<KhachhangYeucau> list = null;
				// An empty date string is treated the same as an absent one and takes the
				// unfiltered branch.
				if(strDate != null && !strDate.equals("")) {
					// The pattern requires milliseconds. A value without them fails to parse, and
					// the ParseException is caught and returned as the generic error.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");  
					Date date = formatter.parse(strDate);
					// shift the parsed time forward by 7 hours before querying
					date.setHours(date.getHours() + 7);
					list = khachhangYeucauRepository.findByNgaytaoLimit(username,date,limit);
				}else {
					list = khachhangYeucauRepository.findByLimit(username,limit);
				}
				
				// An empty result is still a success code, with a not-found message and no data.
				if(list.size() <= 0) {
					return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iSUCCESS, "Không tìm thấy thông tin"),
							HttpStatus.OK);
				}
				List<ResponeKhachhangOtp> responeKhachhangOtps = new ArrayList<ResponeKhachhangOtp>();
				// Each history row is copied into a ResponeKhachhangOtp. Phone and email are not
				// set here, unlike in the single-record endpoint below.
				for (KhachhangYeucau yeucau : list) {
					ResponeKhachhangOtp khachhangOTP = new ResponeKhachhangOtp();
					khachhangOTP.setUsername(yeucau.getUsernameotp());
					khachhangOTP.setNgaytao(yeucau.getNgaytao());
					khachhangOTP.setTrangthai(yeucau.getTrangthai());
					khachhangOTP.setMota(yeucau.getMota());
					responeKhachhangOtps.add(khachhangOTP);
				}
				return new ResponseEntity<ResponseData>(
						new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, responeKhachhangOtps), HttpStatus.OK);
			} catch (Exception e) {
				logger.error("Lỗi get khách hàng otp: " + e);
				return new ResponseEntity<ResponseData>(
						new ResponseData(CbUtils.iERROR_EXCEPTION, CbUtils.sERROR_EXCEPTION), HttpStatus.OK);
			}

		}
	   
	   @GetMapping("/khachhangotp")
		public ResponseEntity getKhachhangOtp() {
			try {
				String username = Utils.getUsername();
				if (username == null) {
					return new ResponseEntity<ResponseData>(
							new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm thấy khách hàng otp"), HttpStatus.OK);
				}
				Optional<KhachhangOTP> khachhangOTPOptional = khachhangOTPRepository
						.findByUsernameotpAndTrangthaikichhoat(username);
				if (!khachhangOTPOptional.isPresent()) {
					return new ResponseEntity<ResponseData>(
							new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm thấy thông tin khách hàng otp"),
							HttpStatus.OK);
				}
				ResponeKhachhangOtp khachhangOTP = new ResponeKhachhangOtp();
				khachhangOTP.setUsername(khachhangOTPOptional.get().getUsernameotp());
				khachhangOTP.setNgaytao(khachhangOTPOptional.get().getNgaytao());
				khachhangOTP.setTrangthai(khachhangOTPOptional.get().getTrangthaikichhoat());
				khachhangOTP.setMota(khachhangOTPOptional.get().getMota());
				khachhangOTP.setPhone(khachhangOTPOptional.get().getSdt());
				khachhangOTP.setEmail(khachhangOTPOptional.get().getEmail());
				return new ResponseEntity<ResponseData>(
						new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, khachhangOTP), HttpStatus.OK);
			} catch (Exception e) {
				return new ResponseEntity<ResponseData>(
						new ResponseData(CbUtils.iERROR_EXCEPTION, "Lỗi khi lấy thông tin khách hàng otp"),
						HttpStatus.OK);
			}

		}

		/**
		 * The old password must match before the new one is stored.
		 */
		@PutMapping("/changpassword")
		public ResponseEntity changePasswordKhOtp(@RequestParam("old_password") String old_password,
				@RequestParam("new_password") String new_password) {
			try {
				String username = Utils.getUsername();
				if (username == null) {
					return new ResponseEntity<ResponseData>(
							new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm thấy khách hàng otp"), HttpStatus.OK);
				}
				Optional<KhachhangOTP> khachhangOTPOptional = khachhangOTPRepository
						.findByUsernameotpAndTrangthaikichhoat(username);

				if (khachhangOTPOptional.isPresent()) {
					// matches compares the raw old password with the stored BCrypt hash. Only the
					// encoded form of the new password is saved.
					if (encoder.matches(old_password, khachhangOTPOptional.get().getPassword())) {

						KhachhangOTP khachhangOTP = khachhangOTPOptional.get();
						khachhangOTP.setPassword(encoder.encode(new_password));
						return new ResponseEntity<ResponseData>(
								new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, khachhangOTPRepository.save(khachhangOTP)),
								HttpStatus.OK);
					}
					// On a wrong old password the record is left unchanged.
					return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iERROR_EXCEPTION, "Mật khẩu sai"),
							HttpStatus.OK);
				} else {
					return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iERROR_EXCEPTION,
							"Khách hàng otp không tồn tại hoặc đã bị hủy kích hoạt"), HttpStatus.OK);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return new ResponseEntity<ResponseData>(
						new ResponseData(CbUtils.iERROR_EXCEPTION, "Lỗi khi đổi mật khẩu khách hàng otp"),
						HttpStatus.OK);
			}
		}
}
