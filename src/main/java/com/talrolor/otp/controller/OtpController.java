/*
 * Lets a system account, the Hethong whose username matches the principal, start and check OTPs
 * for its own activated customers, and lets a customer poll for a pending request. request builds
 * a session key and records it in a new KhachhangYeucau row; verify reads the transactionkey of
 * the row from findLastByUsernameotp and passes it with the customer's otpKey to Utils.verifyotp.
 * trangthaiotp and otpold on KhachhangOTP are shared state: request sets trangthaiotp to 1 for
 * loaixacthuc 0, checkrequest returns the session key while it is 1, and a successful verify
 * resets it to 0 and stores the OTP in otpold.
 */
package com.talrolor.otp.controller;

import com.talrolor.otp.entities.Hethong;
import com.talrolor.otp.entities.KhachhangOTP;
import com.talrolor.otp.entities.KhachhangYeucau;
import com.talrolor.otp.enums.CbUtils;
import com.talrolor.otp.enums.ResponseData;
import com.talrolor.otp.repository.HethongRepository;
import com.talrolor.otp.repository.KhachhangOTPRepository;
import com.talrolor.otp.repository.KhachhangYeucauRepository;
import com.talrolor.otp.request.SmsReponse;
import com.talrolor.otp.request.VerifyOtp;
import com.talrolor.otp.utils.Base32String;
import com.talrolor.otp.utils.Utils;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/otp/action")
public class OtpController {
	/**
	 * The SMS service address comes from the cyber.service.sms.send property and is passed to
	 * SendRequestSms.
	 */
	@Value("${cyber.service.sms.send}")
	private String urlsmsotp;
    @Autowired
    private KhachhangOTPRepository khachhangOTPRepository;
    @Autowired
    private KhachhangYeucauRepository khachhangYeucauRepository;
    @Autowired
    private HethongRepository hethongRepository;
    
	@PostMapping("/request")
	public ResponseEntity RequestOtp(@RequestBody String usernameotp) throws Exception {
		UserDetails userDetails = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String usernameadmin = userDetails.getUsername();
		Optional<Hethong> optionalHethong = hethongRepository.findByUsername(usernameadmin);
		if(!optionalHethong.isPresent()){
			return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm được tài khoản quản trị"), HttpStatus.OK);
		}
		String maHeThong = optionalHethong.get().getMahethong();
		// The lookup uses mahethong and trangthaikichhoat 1, so a system only reaches its own
		// activated customers.
		Optional<KhachhangOTP> optionalKhachhangOTP = khachhangOTPRepository
				.findByUsernameotpAndTrangthaikichhoatAndMahethong(usernameotp, 1,maHeThong);
		if (!optionalKhachhangOTP.isPresent()) {
			return new ResponseEntity<ResponseData>(
					new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm thấy khách hàng"), HttpStatus.OK);
		}
		KhachhangOTP khachhangOTP = optionalKhachhangOTP.get();
		int loaixacthuc = khachhangOTP.getLoaixacthuc();
		String ressendotp = "";
		String sessionkey = "";
		int kqsendtoservice = 0;
		// loaixacthuc selects the channel. Values other than 0, 1 and 2 return an error before any
		// request row is written.
		switch (loaixacthuc) {
		case 0:
			// A new session key per request: the Base32 encoding of the bytes of a random UUID's
			// text.
			sessionkey = Base32String.encode(UUID.randomUUID().toString().getBytes());
			// Only this channel sets trangthaiotp to 1, which is what checkrequest looks for.
			khachhangOTP.setTrangthaiotp(1);
			khachhangOTPRepository.save(khachhangOTP);
			break;
		case 1:
			sessionkey = Base32String.encode(UUID.randomUUID().toString().getBytes());
			ressendotp = Utils.SendRequestSms(khachhangOTP.getOtpKey(), sessionkey, khachhangOTP.getSdt(),urlsmsotp);
			SmsReponse smsReponse = new Gson().fromJson(ressendotp, SmsReponse.class);
			// A response code shorter than 7 characters sets kqsendtoservice to 1. For example, a
			// 3-character code gives 1, while a 7-character code leaves it at 0.
			if(smsReponse.getCode().length() < 7) {
				kqsendtoservice = 1;
			}
			break;
		case 2:
			
			// The FIDO path gets empty arguments, and sessionkey stays "", which is stored as the
			// transactionkey.
			Utils.SendRequestFido("","");
			break;

		default:
			return new ResponseEntity<ResponseData>(
					new ResponseData(CbUtils.iERROR_EXCEPTION, "Loại xác thực không hợp lệ"), HttpStatus.OK);

		}
		
		// The row keeps the session key, and mota holds the raw SMS response, which is empty for
		// channels 0 and 2. trangthai holds kqsendtoservice.
		KhachhangYeucau khachhangYeucau = new KhachhangYeucau();
		khachhangYeucau.setId(UUID.randomUUID());
		khachhangYeucau.setMahethong(khachhangOTP.getMahethong());
		khachhangYeucau.setMota(ressendotp);
		khachhangYeucau.setNgaytao(new Date().toInstant());
		khachhangYeucau.setTrangthai(kqsendtoservice);
		khachhangYeucau.setTransactionkey(sessionkey);
		khachhangYeucau.setUsernamehethong(khachhangOTP.getUsernamehethong());
		khachhangYeucau.setUsernameotp(khachhangOTP.getUsernameotp());
		khachhangYeucau.setKeytable(0);
		khachhangYeucau =  khachhangYeucauRepository.save(khachhangYeucau);
		// Data is true when kqsendtoservice is still 0, which always holds for channels 0 and 2,
		// and false otherwise.
		if(kqsendtoservice == 0) {
			return new ResponseEntity<ResponseData>(
					new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, true), HttpStatus.OK);
		}
		
		
		return new ResponseEntity<ResponseData>(
				new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, false), HttpStatus.OK);
	}

	@PostMapping("/verify")
	public ResponseEntity verifyOTP(@RequestBody VerifyOtp data) {
		try {
			UserDetails userDetails = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String usernameadmin = userDetails.getUsername();
			Optional<Hethong> optionalHethong = hethongRepository.findByUsername(usernameadmin);
			if(!optionalHethong.isPresent()){
				return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm được tài khoản quản trị"), HttpStatus.OK);
			}
			String maHeThong = optionalHethong.get().getMahethong();
			Optional<KhachhangOTP> optionalKhachhangOTP = khachhangOTPRepository
					.findByUsernameotpAndTrangthaikichhoatAndMahethong(data.getUsernameOtp(), 1,maHeThong);
			if (!optionalKhachhangOTP.isPresent()) {
				return new ResponseEntity<ResponseData>(
						new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm thấy khách hàng"), HttpStatus.OK);
			}
			// The session comes from the row returned by findLastByUsernameotp, so the OTP is
			// checked against that request's key.
			KhachhangYeucau khachhangYeucau = khachhangYeucauRepository.findLastByUsernameotp(data.getUsernameOtp());
			String session  = khachhangYeucau.getTransactionkey();
			KhachhangOTP khachhangOTP = optionalKhachhangOTP.get();
			String keyUser  = khachhangOTP.getOtpKey();
			
			// the last accepted OTP may not be used again
			if(khachhangOTP.getOtpold() != null && khachhangOTP.getOtpold().intValue() == data.getOtp()) {
				return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, false),
						HttpStatus.OK);
			}
			// Both outcomes use the success code; the boolean in data carries the result.
			boolean verify = Utils.verifyotp(session, keyUser, data.getOtp());
			if(verify) {
				// Storing the OTP blocks its reuse. Resetting trangthaiotp makes checkrequest
				// answer "0" afterwards.
				khachhangOTP.setOtpold(data.getOtp());
				khachhangOTP.setTrangthaiotp(0);
				khachhangOTPRepository.save(khachhangOTP);
			}
			

			return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, verify),
					HttpStatus.OK);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message itself is returned to the caller.
			return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iERROR_EXCEPTION, e.getMessage()),
					HttpStatus.OK);
		}
	}
	
	
	@GetMapping("/checkrequest")
	public ResponseEntity checkrequest() {
		try {
			String username = Utils.getUsername();
			Optional<KhachhangOTP> optionalKhachhangOTP = khachhangOTPRepository
			.findByUsernameotpAndTrangthaikichhoat(username,1);
			if(optionalKhachhangOTP.isPresent()) {
				KhachhangOTP khachhangOTP = optionalKhachhangOTP.get();
				// The null check comes first so that the comparison with 1 never unboxes a null.
				if(khachhangOTP.getTrangthaiotp() != null ) {
					if(khachhangOTP.getTrangthaiotp() == 1) {
						KhachhangYeucau khachhangYeucau = khachhangYeucauRepository.findLastByUsernameotp(username);
						String session  = khachhangYeucau.getTransactionkey();
						return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, session),
								HttpStatus.OK);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iERROR_EXCEPTION, CbUtils.sERROR_EXCEPTION),
					HttpStatus.OK);
		}

		// Reached when there is no activated record or trangthaiotp is not 1. The result is still
		// a success code, so callers must test for the "0" data.
		return new ResponseEntity<ResponseData>(new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, "0"),
				HttpStatus.OK);

	}

	
	
}
