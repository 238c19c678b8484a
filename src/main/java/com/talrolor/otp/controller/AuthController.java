/*
 * Serves the POST endpoints under /otp/auth for login, for registering and cancelling OTP
 * customers, and for registering system accounts. Login goes through the private authenticate
 * helper. It checks a bcrypt hash against a Hethong record when a system code is given, or against
 * a KhachhangOTP record otherwise, and then issues a JWT whose lifetime depends on the remember
 * flag. Customer registration and cancellation first map the authenticated principal's username to
 * a Hethong, and that record's code scopes the duplicate checks and the ownership check. Every
 * outcome is sent with HTTP 200, and the ResponseData code tells success from error.
 */
package com.talrolor.otp.controller;

import com.talrolor.otp.entities.Hethong;
import com.talrolor.otp.entities.KhachhangOTP;
import com.talrolor.otp.enums.CbUtils;
import com.talrolor.otp.enums.ResponseData;
import com.talrolor.otp.repository.HethongRepository;
import com.talrolor.otp.repository.KhachhangOTPRepository;
import com.talrolor.otp.request.KhachHangDangKy;
import com.talrolor.otp.security.jwt.JwtTokenProvider;
import com.talrolor.otp.security.payload.LoginRequest;
import com.talrolor.otp.security.payload.ResponeAuthenticate;
import com.talrolor.otp.utils.Base32String;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/otp/auth")
public class AuthController {
    private static final Logger logger = LoggerFactory.getLogger(KhachhangOTP.class);
    /**
     * Alphabet of 36 characters used by generateRandomString, with SecureRandom picking each
     * index.
     */
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One encoder is shared: it hashes passwords on registration and checks them on login, so
     * stored hashes and checks stay in the same format.
     */
    @Autowired
    private BCryptPasswordEncoder encoder;
    @Autowired
    private KhachhangOTPRepository khachhangOTPRepository;
    @Autowired
    private JwtTokenProvider tokenProvider;
    @Autowired
    private HethongRepository hethongRepository;

    @PostMapping("/dangnhap")
    public ResponseEntity authenticateUser(@RequestBody LoginRequest login) {
        // On success the result object is the Hethong or KhachhangOTP record that matched, and the
        // instanceof test below relies on that.
        ResponeAuthenticate authenticate = authenticate(login.getUsername(), login.getPassword(), login.getMahethong());
        if (authenticate.getResult()) {
            String token = null;

            // A customer token carries the OTP username, email and system code. A system token
            // carries its username, an empty email and its code.
            if (authenticate.getObject() instanceof KhachhangOTP) {
                // Lifetimes are in milliseconds: 3600000 is one hour without remember, 86400000 is
                // 24 hours with it.
                if (!login.getRemember()) {
                    token = tokenProvider.createJWT(((KhachhangOTP) authenticate.getObject()).getUsernameotp(), ((KhachhangOTP) authenticate.getObject()).getEmail(), ((KhachhangOTP) authenticate.getObject()).getMahethong(), 3600000L);
                } else
                    token = tokenProvider.createJWT(((KhachhangOTP) authenticate.getObject()).getUsernameotp(), ((KhachhangOTP) authenticate.getObject()).getEmail(), ((KhachhangOTP) authenticate.getObject()).getMahethong(), 86400000L);
            } else {
                if (!login.getRemember()) {
                    token = tokenProvider.createJWT(((Hethong) authenticate.getObject()).getUsername(), "", ((Hethong) authenticate.getObject()).getMahethong(), 3600000L);
                } else
                    token = tokenProvider.createJWT(((Hethong) authenticate.getObject()).getUsername(), "", ((Hethong) authenticate.getObject()).getMahethong(), 86400000L);
            }
            System.out.println(authenticate.getObject() instanceof KhachhangOTP);
            // The signed token is the payload. A failed login still answers HTTP 200, with the
            // error code and the helper's message.
            return new ResponseEntity(new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, token), HttpStatus.OK);
        } else return new ResponseEntity<>(new ResponseData(CbUtils.iERROR_EXCEPTION, authenticate.getMessage()), HttpStatus.OK);
    }

    @PostMapping("/dangky")
    private ResponseEntity createKhachhangOTP(@RequestBody KhachHangDangKy khachHangDangKy){
        try {
            UserDetails userDetails;
            try {
                // A missing authentication makes getAuthentication() null, or the principal may
                // not be a UserDetails. Either way the exception is caught and reported as an
                // unknown admin instead of escaping.
                userDetails = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            } catch (Exception e) {
                e.printStackTrace();
                return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm được tài khoản quản trị"), HttpStatus.OK);
            }
            String usernameadmin = userDetails.getUsername();
            Optional<Hethong> optionalHethong = hethongRepository.findByUsername(usernameadmin);
            if (!optionalHethong.isPresent()) {
                return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm được tài khoản quản trị"), HttpStatus.OK);
            }
            // The admin's system code scopes the two per-system duplicate checks and is stamped on
            // the new customer.
            String maHeThong=optionalHethong.get().getMahethong();
            //check tài khoản OTP
            Optional<KhachhangOTP> checkUsernameOTP=khachhangOTPRepository.findByUsernameotpAndTrangthaikichhoat(khachHangDangKy.getUserName());
            if (checkUsernameOTP.isPresent()){
                return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, "Username OTP đã tồn tại"), HttpStatus.OK);
            }
            //check tài khoản hệ thống đăng ký OTP tại một hệ thống.
            Optional<KhachhangOTP> checkUsernameHethong=khachhangOTPRepository.findByUsernamehethongAndMahethongAndTrangthaikichhoat(khachHangDangKy.getUserName_ht(),maHeThong);
            if (checkUsernameHethong.isPresent()){
                return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, "Khách hàng đã đăng ký OTP tại hệ thống này"), HttpStatus.OK);
            }
            Optional<KhachhangOTP> checkSdt= khachhangOTPRepository.findBySdtAndMahethongAndTrangthaikichhoat(khachHangDangKy.getPhone(),maHeThong);
            if (checkSdt.isPresent()){
                return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, "Sdt đã đăng ký OTP tại hệ thống này"), HttpStatus.OK);
            }
            // Maps the requested type to the initial trangthaikichhoat: types 0 and 2 give 0 and
            // type 1 gives 1. Any other type is rejected before an entity is built.
            int trangthai=0;
            switch (khachHangDangKy.getType()){
                case 0:
                    trangthai=0;
                    break;
                case 1:
                    trangthai=1;
                    break;
                case 2:
                    trangthai=0;
                    break;
                default:     return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, "Loại xác thực không hợp lệ"), HttpStatus.OK);
            }
            KhachhangOTP khachhangOTPN=new KhachhangOTP();
            khachhangOTPN.setId(UUID.randomUUID());
            khachhangOTPN.setUsernameotp(khachHangDangKy.getUserName());
            // Eight characters from the 36-letter alphabet. Only the bcrypt hash is stored, and
            // the plain value is kept in this local so it can be put back after saving.
            String password = generateRandomString(8);
            khachhangOTPN.setPassword(encoder.encode(password));
            // The activation code is a second, independent 8-character draw.
            khachhangOTPN.setMakichhoat(generateRandomString(8));
            khachhangOTPN.setTrangthaikichhoat(trangthai);
            khachhangOTPN.setNgaytao(new Date().toInstant());
            khachhangOTPN.setNgaykichhoatquantri(new Date().toInstant());
            khachhangOTPN.setNgaykichhoatnguoidung(null);            khachhangOTPN.setOtpKey(Base32String.encode(UUID.randomUUID().toString().getBytes()));
            khachhangOTPN.setKeytable(0);
            khachhangOTPN.setSdt(khachHangDangKy.getPhone());
            khachhangOTPN.setEmail(khachHangDangKy.getEmail());
            khachhangOTPN.setMahethong(maHeThong);
            khachhangOTPN.setUsernamehethong(khachHangDangKy.getUserName_ht());
            // The key finally stored is 10 random characters plus a 36-character UUID string, 46
            // ASCII characters in all, turned into bytes and Base32-encoded.
            String otpkey=Base32String.encode((generateRandomString(10)+UUID.randomUUID().toString()).getBytes());
            khachhangOTPN.setOtpKey(otpkey);
            khachhangOTPN.setLoaixacthuc(khachHangDangKy.getType());
            // save returns the persisted entity, and the variable is reassigned to it, so the
            // plain password set next goes only on the returned object.
            khachhangOTPN = khachhangOTPRepository.save(khachhangOTPN);
            khachhangOTPN.setPassword(password); // the new customer's password, given once to its system
            return  new ResponseEntity(new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS,khachhangOTPN), HttpStatus.OK);

        }catch (Exception e){
            // Any repository or encoding failure ends up here and gives the generic error code and
            // message.
            logger.error("Lỗi khi đăng ký khách hàng OTP: "+ e.toString());
            e.printStackTrace();
            return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, CbUtils.sERROR_EXCEPTION), HttpStatus.OK);

        }
    }

    @PostMapping("/huydangky/{usernameotp}")
    private ResponseEntity huyKhachhangOTP(@PathVariable String usernameotp) {
        try {
            UserDetails userDetails;
            try {
                userDetails = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            } catch (Exception e) {
                e.printStackTrace();
                return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm được tài khoản quản trị"), HttpStatus.OK);
            }
            String usernameadmin = userDetails.getUsername();
            Optional<Hethong> optionalHethong = hethongRepository.findByUsername(usernameadmin);
            if (!optionalHethong.isPresent()) {
                return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm được tài khoản quản trị"), HttpStatus.OK);
            }

            String maHeThong = optionalHethong.get().getMahethong();
            // The lookup takes only the username. The system-code comparison below keeps an admin
            // from cancelling customers of another system, and Objects.equals also copes with a
            // null code.
            Optional<KhachhangOTP> khachhangOTP = khachhangOTPRepository.findByUsernameotpAndTrangthaikichhoat(usernameotp);
            if (khachhangOTP.isPresent() && Objects.equals(khachhangOTP.get().getMahethong(), maHeThong)) {
                KhachhangOTP khachhangOTPN = khachhangOTP.get();
                // Cancelling sets trangthaikichhoat to 2 and saves, so the record stays in
                // storage.
                khachhangOTPN.setTrangthaikichhoat(2);
                // The saved entity is returned as the payload.
                return new ResponseEntity(new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, khachhangOTPRepository.save(khachhangOTPN)), HttpStatus.OK);
            }  else {
                return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, "Không tìm thấy Khách hàng OTP"), HttpStatus.OK);
            }
        } catch (Exception e) {
            logger.error("Lỗi khi hủy đăng ký khách hàng OTP: " + e.toString());
            e.printStackTrace();
            return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, CbUtils.sERROR_EXCEPTION), HttpStatus.OK);
        }
    }

    @PostMapping("/dangky-hethong")
    private ResponseEntity createHethong(@RequestBody Hethong hethong){
        try {
            // Duplicates are judged on the username and system code pair, so the same username may
            // be registered again under a different code.
            Optional<Hethong> check= hethongRepository.findByUsernameAndMahethong(hethong.getUsername(),hethong.getMahethong());
            if(check.isPresent()){
                return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, "Username đã tồn tại trong hệ thống này"), HttpStatus.OK);
            }
            // A new random id is set, so any id sent in the request body is replaced.
            hethong.setId(UUID.randomUUID());
            // The request's plain password is replaced by its bcrypt hash before saving.
            hethong.setPassword(encoder.encode(hethong.getPassword()));
            hethong.setNgaytao(new Date().toInstant());
            hethong.setKeytable(0);
            return new ResponseEntity(new ResponseData(CbUtils.iSUCCESS, CbUtils.sSUCCESS, hethongRepository.save(hethong)), HttpStatus.OK);
        }catch (Exception e){
            logger.error("Lỗi khi đăng ký hệ thống: "+ e.toString());
            // Unlike the customer endpoints, this catch only logs the message and prints no stack
            // trace.
            return new ResponseEntity(new ResponseData(CbUtils.iERROR_EXCEPTION, CbUtils.sERROR_EXCEPTION), HttpStatus.OK);

        }
    }

    /**
     * The loop runs once per requested character, so 8 gives an 8-character string and 0 gives an
     * empty string. Each character is drawn independently, so repeats are possible.
     */
    private String generateRandomString(Integer length) {
        StringBuilder builder = new StringBuilder();
        while (length-- != 0) {
            int character = RANDOM.nextInt(ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    /**
     * Returns a ResponeAuthenticate. The three-argument form carries the matched record on
     * success, and the two-argument form carries a message only on failure.
     */
    private ResponeAuthenticate authenticate (String username, String password , String mahethong){
        // These checks sit outside the try, so a null username or password throws
        // NullPointerException up through authenticateUser and is not turned into a failure
        // result.
        Objects.requireNonNull(username);
        Objects.requireNonNull(password);
        try {
            // A non-empty system code selects the system-account path. A null or empty code
            // selects the OTP customer path, looked up by username alone.
            if(mahethong != null && !mahethong.equals(""))
            {
                Optional<Hethong> hethong = hethongRepository.findByUsernameAndMahethong(username, mahethong);
                if(hethong.isPresent()){
                    // matches hashes the raw password and compares it with the stored bcrypt hash,
                    // so "abc" matches only a hash made from "abc".
                    if (encoder.matches(password,hethong.get().getPassword())) {
                        return  new ResponeAuthenticate(true,"Thành công",hethong.get());
                    } else {
                        return  new ResponeAuthenticate(false,"Mật khẩu sai");
                    }
                }
            }else{
                Optional<KhachhangOTP> khachhangOTP = khachhangOTPRepository.findByUsernameotpAndTrangthaikichhoat(username);
                if(khachhangOTP.isPresent()){
                    if (encoder.matches(password,khachhangOTP.get().getPassword())) {
                        return  new ResponeAuthenticate(true,"Thành công",khachhangOTP.get());
                    } else {
                        return  new ResponeAuthenticate(false,"Mật khẩu sai");
                    }
                }
            }
            // Reached when no record was found on either path, since a found record always returns
            // above, pass or fail.
            return  new ResponeAuthenticate(false,"Không tìm thấy khách hàng otp");
        }catch (Exception e){
            // Any exception from a repository or the encoder becomes a plain failure, so the
            // caller sees an error response and never a thrown error.
            return  new ResponeAuthenticate(false,"Lỗi authenticate");
        }
    }
}
