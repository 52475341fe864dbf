/*
 * Checks that starting with no session opens the sign-in form, with the phone field and sign-up
 * button.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void opensOnTheSignInFormWithoutASession() {
        start();
        assertNotNull(texts(), find("登录创作工作室"));
        assertNotNull(find("手机号（11 位）"));
        assertNotNull(find("注册"));
    }
}
