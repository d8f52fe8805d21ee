/*
 * Returns whatever captcha the service client fetches, with no extra handling.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaCaptcha

fun AppViewModel.registrationCaptcha(): CalneViaCaptcha {
        return serviceClient.captcha()
    }
