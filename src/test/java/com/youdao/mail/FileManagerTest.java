/*
 * Tests FileManager, which lists a directory as FileInfo rows grouped under day headers with the
 * newest first, opens files by MIME type and deletes them. A second test checks the attachment
 * manager screen with a file saved from the reader. Modification times set on temporary files
 * stand in as download dates.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.mail.controller.FileManager;
import com.youdao.mail.info.FileInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest extends HostTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, long modified) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), name.getBytes());
        // The modification time is the date the manager sorts and groups by.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void listsNewestDayFirstWithDayHeadersOpensByTypeAndDeletes() throws Exception {
        // One day is 86,400,000 ms.
        long day = 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        file("old.txt", now - 3 * day);
        file("new.txt", now);
        file("data.zzq", now - 3 * day - 60000);
        // The subdirectory is not listed: three files plus two day headers make 5 rows.
        folder.newFolder("sub");
        FileManager manager = FileManager.GetInstance();
        manager.setPath(folder.getRoot().getPath());

        List<FileInfo> list = manager.GetFileList();
        assertEquals(5, list.size());
        // Row 0 is today's header and row 1 is new.txt; row 2 is the header of group 1, followed
        // by old.txt, then the one-minute-older data.zzq.
        assertEquals(1, list.get(0).getItemType());
        assertEquals("new.txt", list.get(1).getFileName());
        assertEquals(1, list.get(2).getItemType());
        assertEquals(1, list.get(2).getGroupID());
        assertEquals("old.txt", list.get(3).getFileName());
        assertEquals("data.zzq", list.get(4).getFileName());
        assertEquals(1, list.get(4).getGroupID());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.OpenFile(list.get(1), activity);
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The .txt extension maps to text/plain, and the intent's data is a file URI to the path.
        assertEquals("text/plain", open.getType());
        assertEquals("file://" + new File(folder.getRoot(), "new.txt").getPath(), open.getDataString());
        manager.OpenFile(list.get(4), activity);
        // An unknown extension starts no activity and shows a toast instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.attach_can_not_open), ShadowToast.getTextOfLatestToast());

        assertTrue(manager.DeleteFile(list.get(1)));
        assertFalse(new File(folder.getRoot(), "new.txt").exists());
        // A second delete fails because the file is already gone.
        assertFalse(manager.DeleteFile(list.get(1)));
    }

    private static String row(ListView list, int position) {
        // Every row view is a TextView, so its text is either the file name or the day header.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void screenListsASavedAttachmentUnderTodayAndDeletesIt() {
        login();
        MessageViewActivity reader = openMail(stub.mails(ALICE, 1).get(0).id, 1);
        waitForPage(reader, "the notes of the meeting are attached");
        // Clicking the save link in the reader's page stores the attachment under /sdcard/.
        click(reader, "ydscript:save?notes.txt?0");
        File saved = new File("/sdcard/notes.txt");
        waitFor("saved", () -> app.getString(R.string.downlaod_attachment_success, "/sdcard/").equals(ShadowToast.getTextOfLatestToast()));

        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(messages).clickMenuItem(R.id.attachmanager);
        AttachManagerActivity activity = Robolectric.buildActivity(AttachManagerActivity.class,
                shadowOf(messages).getNextStartedActivity()).setup().get();
        ListView list = activity.getListView();
        // The first row is a header with today's date in ISO form, such as 2024-01-31 shape
        // yyyy-MM-dd.
        assertEquals(java.time.LocalDate.now().toString(), row(list, 0));
        int position = 1;
        // Other files may be listed under today, so the test searches for the notes.txt row.
        while (!row(list, position).equals("notes.txt")) {
            position++;
        }
        list.performItemClick(null, position, position);
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());

        // Idling lets the list lay out its children, so getChildAt returns a view.
        idle();
        list.getChildAt(position).showContextMenu();
        // The context menu item at index 1 deletes the file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(app.getString(R.string.attach_del_success), ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
        for (int i = 0; i < list.getCount(); i++) {
            assertFalse(row(list, i).equals("notes.txt"));
        }
    }
}
