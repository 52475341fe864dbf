/*
 * Robolectric tests of the account screens. Each test registers a fresh phone number through the
 * sign-in form, then checks one flow: sign-out, a wrong then right password, a session that
 * survives destroying the activity, or validating and saving a profile name and avatar.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTest {
    @Test
    public void registerOpensTheHomeAndSignOutReturnsToTheForm() {
        start();
        String phone = signUp();
        assertEquals(phone, activity.getSharedPreferences("gpt_image2_assets", 0).getString("account_phone", ""));
        // The home greets the user by the last four digits of the phone number: substring(7) of
        // 13000000042 gives 0042.
        assertNotNull(find("用户" + phone.substring(7)));
        click("退出登录");
        assertNotNull(find("登录创作工作室"));
        assertTrue(SessionStore.getToken().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorThenTheRightOneSignsIn() {
        start();
        String phone = signUp();
        click("退出登录");
        fill("手机号（11 位）", phone);
        fill("密码", "not-the-password");
        click("登录");
        waitUntil("error", () -> find("手机号或密码错误") != null);
        fill("密码", "secret-" + phone);
        click("登录");
        waitUntil("home", () -> find("退出登录") != null);
    }

    @Test
    public void aStoredSessionOpensTheHomeDirectly() {
        start();
        String phone = signUp();
        // Destroying the activity and calling start() again builds a new one, which should open
        // straight to the home from the saved session.
        controller.pause().stop().destroy();
        start();
        assertNotNull(texts(), find("退出登录"));
        waitUntil("profile synced", () -> find("用户" + phone.substring(7)) != null);
    }

    @Test
    public void profileEditRefusesANameThatIsNotFiveHanziAndSavesAValidOne() {
        start();
        signUp();
        click("同步资料");
        waitUntil("profile synced", () -> find("资料已同步") != null);
        click("编辑资料");
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) find(dialog.getWindow().getDecorView(), "输入五个汉字");
        name.setText("abc");
        find(dialog.getWindow().getDecorView(), "保存资料").performClick();
        assertEquals("昵称请填写五个汉字", String.valueOf(name.getError()));
        // Names are unique on the stand-in, which outlives one run: five random hanzi.
        StringBuilder fresh = new StringBuilder();
        // Each code point falls between 0x4E00 and 0x8DFF, inside the CJK Unified Ideographs
        // block, so the name passes the five-hanzi rule.
        for (int i = 0; i < 5; i++) fresh.appendCodePoint(0x4e00 + new java.util.Random().nextInt(0x5000));
        name.setText(fresh);
        // Selecting the avatar tagged ip-07 before saving should leave that id on the account.
        for (View v : views(dialog.getWindow().getDecorView())) if ("ip-07".equals(v.getTag())) v.performClick();
        find(dialog.getWindow().getDecorView(), "保存资料").performClick();
        waitUntil("saved", () -> find("资料已保存") != null);
        assertNotNull(find(fresh.toString()));
        assertEquals("ip-07", activity.account.avatarId);
        assertTrue(((android.widget.ImageView) described(fresh + "的头像")).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // After one rename the account is expected to forbid another display-name change.
        assertTrue(!activity.account.canChangeDisplayName);
    }
}
