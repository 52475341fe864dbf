package com.pellerio.gptimage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
        EditText name = (EditText) inDialog(dialog, "输入五个汉字");
        name.setText("abc");
        inDialog(dialog, "保存资料").performClick();
        assertEquals("昵称请填写五个汉字", String.valueOf(name.getError()));
        name.setText("星河创作者");
        for (View v : views(dialog.getWindow().getDecorView())) if ("ip-07".equals(v.getTag())) v.performClick();
        inDialog(dialog, "保存资料").performClick();
        waitUntil("saved", () -> find("资料已保存") != null);
        assertNotNull(find("星河创作者"));
        assertEquals("ip-07", activity.account.avatarId);
        assertTrue(!activity.account.canChangeDisplayName);
    }

    private static android.widget.TextView inDialog(Dialog dialog, String label) {
        for (View v : views(dialog.getWindow().getDecorView())) {
            if (!(v instanceof android.widget.TextView)) continue;
            android.widget.TextView t = (android.widget.TextView) v;
            if (label.equals(t.getText().toString()) || (t.getHint() != null && label.equals(t.getHint().toString()))) return t;
        }
        assertNull("no " + label, label);
        return null;
    }
}
