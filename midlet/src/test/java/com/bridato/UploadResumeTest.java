package com.bridato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridato.menu.HorizontalScroller;
import com.bridato.menu.NavigationStack;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.ui.WidgetGroup;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Test;
import se.pridatra.lp.Emulator;
import stub.upload.BreakingServer;

// Upload job, resumed: a file sent in parts whose link breaks after its first part resumes and is stored whole; its
// row shows 100%.
public class UploadResumeTest {

    @Test
    public void resumesAnUploadInParts() throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        Phone.server = new BreakingServer(folder);
        Phone.image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(31);
        for (int i = 0; i < 640 * 480; i++) {
            Phone.image.setRGB(i % 640, i / 640, random.nextInt());
        }
        Phone.start(null, null, Long.MAX_VALUE, "d.jpg");
        File photo = new File(Phone.files, "photos/d.jpg");
        File user = new File(folder, "u1");
        assertTrue(photo.length() + " bytes", photo.length() > 100000);
        assertTrue(Emulator.waitFor(30000, () -> new File(user, "DL.txt").exists() && new File(user, "m2.jpg").exists()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(user, "m2.jpg").toPath()));
        assertTrue(Emulator.waitFor(20000, Phone::popupShown));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen("UPLOAD_ACTIVITY");
        WidgetGroup list = (WidgetGroup) ((NavigationStack) Phone.layer(0).getChild(0)).getContent().getChild(1);
        LocalMedia row = (LocalMedia) ((HorizontalScroller) list.getChild(1)).getSelectedItem();
        assertEquals(100, (int) (100 * row.getProgressFraction()));
    }
}
