/*
 * Rejects a decoded token whose expiry time is not strictly later than the current time. The
 * expiry string is read as UTC.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl;

import com.huawei.cloudsop.common.tokenhelper.auth.inf.ITokenChecker;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.util.log.LogUtil;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenCheckerImpl implements ITokenChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenCheckerImpl.class);

     /**
      * Both a null token and a null expiry fail their assertions before any parsing.
      */
     @Override
     public void checkToken(TokenMapObj tokenJson) throws AuthServiceException {
         ValidateUtil.assertNotNull(tokenJson, "tokenJson");
         String expiresTime = tokenJson.getTokenExpireTime();
         // CHECK EXPIRETIME and change format
         ValidateUtil.assertNotNull(expiresTime, "expiresTime");
         // Every "T" and "Z" is removed, so an ISO form like yyyy-MM-ddTHH:mm:ssZ becomes
         // yyyy-MM-ddHH:mm:ss, which matches the pattern below.
         expiresTime = expiresTime.replace("T", "").replace("Z", "");
        
         Calendar calendar = Calendar.getInstance();
         // The current time is captured before the same Calendar is overwritten with the parsed
         // expiry.
         long cur = calendar.getTimeInMillis();
         try {
             // A new SimpleDateFormat is built per call and set to UTC, so the expiry is read as
             // UTC regardless of the host zone; unparsable text maps to authentication.bad_param.
             SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
             // change string to date
             dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
             calendar.setTime(dateFormat.parse(expiresTime));
         } catch (ParseException e) {
             LOGGER.error("checkToken failed >> parse expiresTime error >> expiresTime : {}", LogUtil.normalize(expiresTime));
             throw new AuthServiceException("authentication.bad_param", e);
         }
         long expiredTime = calendar.getTimeInMillis();
         // Equality counts as expired: a token expiring exactly at the current millisecond fails
         // with authentication.expires_at_time_out.
         if ((expiredTime > cur))
         {
             return;
         }
         LOGGER.error("checkTokenexpired!expired time:{}, curr time:{}", expiredTime, cur);
         throw new AuthServiceException("authentication.expires_at_time_out");
     }
    
}
