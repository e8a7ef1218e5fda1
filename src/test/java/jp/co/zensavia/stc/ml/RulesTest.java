/*
 * Checks the app's rules through the activity held by the base class and through the SDK's
 * FileTransfer. The areas covered are address selection, path splitting, building the XML metadata
 * and its escaping, the EXIF location, splitting log lines, transfer progress and when the save
 * button is enabled. Each test drives the screens with the base class's click, row and idle
 * helpers, then checks both the model objects and what the views show. TransferContent and
 * LogTextContent are static holders that the tests fill or read directly, alongside the UI.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import jp.co.zensavia.stc.sdk.FileTransfer;

import org.junit.Test;

/**
 * The rules and branches the jobs rest on.
 */
public class RulesTest extends AppTestBase {

    @Test
    public void addressSelectionFollowsAddEditAndRemove() {
        MainActivity.AppSetting setting = activity.mSetting;
        setting.addAddress("A", "a", true);
        setting.addAddress("B", "b", true);
        // Adding B with the flag true takes the selection from A, so one item stays selected and
        // mSelectedViewAddr follows it.
        assertFalse(setting.getAddressItem(0).selected);
        assertTrue(setting.getAddressItem(1).selected);
        assertEquals("b", setting.mSelectedViewAddr);
        // A false flag adds the address without moving the selection.
        setting.addAddress("C", "c", false);
        assertEquals("b", setting.mSelectedViewAddr);
        // Editing item 2 with selected true deselects B and makes its new address c2 the selected
        // one.
        setting.editAddressItem(2, new AddressContent.AddressItem("C", "c2", true, 2));
        assertFalse(setting.getAddressItem(1).selected);
        assertEquals("c2", setting.mSelectedViewAddr);

        // The address screen is open from here on, so the removals below must also reach its list.
        click(R.id.btn_addr);
        // Removing item 0 renumbers the rest, so C moves to index 1 and keeps the selection.
        setting.removeAddress(0);
        assertEquals(1, setting.getAddressItem(1).index);
        assertEquals("c2", setting.mSelectedViewAddr);
        // Removing the selected item hands the selection to the only one left, B at index 0.
        setting.removeAddress(1);
        assertTrue(setting.getAddressItem(0).selected);
        assertEquals("b", setting.mSelectedViewAddr);
        idle();
        // A row reads as name, then the address in brackets.
        assertEquals(Arrays.asList("B[b]"), rows());
    }

    @Test
    public void fileTransferTypesAndSplitPath() throws Exception {
        // Only the last extension is split off, so "x.tar.gz" gives the base name "x.tar" and
        // ".gz"; the directory keeps both separators.
        assertArrayEquals(new String[] {"C:", "\\d\\", "x.tar", ".gz"}, FileTransfer.splitPath("C:\\d\\x.tar.gz"));
        assertArrayEquals(new String[] {"", "/sdcard/DCIM/", "a", ".jpg"}, FileTransfer.splitPath("/sdcard/DCIM/a.jpg"));
        // A name that starts with a dot comes back whole as the extension, with empty drive,
        // directory and name.
        assertArrayEquals(new String[] {"", "", "", ".rc"}, FileTransfer.splitPath(".rc"));

        File dir = activity.getExternalCacheDir();
        // The type check ignores case ("a.JPG"), and a space stays in the title as it is.
        for (String name : new String[] {"a.JPG", "b.png", "c.bmp", "d.mp4", "e.3gp", "g h.jpg"}) {
            String xml = new FileTransfer(jpeg(new File(dir, name)).getPath(), "").getXmlString();
            assertTrue(name, xml.startsWith("<Title>" + name + "</Title>\n<RecordingTime>0</RecordingTime>\n"));
        }
        // A ".txt" name gives empty XML even though the file holds JPEG data, so the extension
        // alone decides.
        assertEquals("", new FileTransfer(jpeg(new File(dir, "f.txt")).getPath(), "").getXmlString());
    }

    @Test
    public void fileTransferXmlEscapesAllButTheLocation() {
        FileTransfer transfer = new FileTransfer("none.txt", "");
        // The arguments are title, date, comment, original name, recording time and location.
        transfer.CreateXMLData("a&b<c>.jpg", "2020:01:02 03:04:05", "it's \"x\" & <y>", "o'k.jpg", 5, "<marker />");
        // The title, comment and original name have &, <, >, ' and " escaped; the location goes in
        // raw.
        assertEquals("<Title>a&amp;b&lt;c&gt;.jpg</Title>\n"
                + "<RecordingTime>5</RecordingTime>\n"
                + "<DateOfEvent>2020:01:02 03:04:05</DateOfEvent>\n"
                + "<Location><marker /></Location>\n"
                + "<Comment>it&apos;s &quot;x&quot; &amp; &lt;y&gt;</Comment>\n"
                + "<TheOriginalFileName>o&apos;k.jpg</TheOriginalFileName>\n", transfer.getXmlString());
    }

    @Test
    public void fileTransferLocationComesFromExif() throws Exception {
        File plain = jpeg(new File(activity.getExternalCacheDir(), "plain.jpg"));
        // Without GPS tags the Location element is present but empty.
        assertTrue(new FileTransfer(plain.getPath(), "").getXmlString().contains("<Location></Location>"));

        File located = jpeg(new File(activity.getExternalCacheDir(), "located.jpg"));
        ExifInterface exif = new ExifInterface(located.getPath());
        // 35/1,30/1,0/1 is 35 + 30/60 = 35.5 degrees; the longitude likewise gives 139 + 45/60 =
        // 139.75.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "139/1,45/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "40/1");
        // ISO speed is set but the expected marker carries only the GPS fields.
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "100");
        exif.setAttribute(ExifInterface.TAG_GPS_SPEED, "5/1");
        exif.saveAttributes();
        Locale locale = Locale.getDefault();
        // German uses a comma as its decimal sign, so "35.500000" proves the number format ignores
        // the default locale; the finally block restores the locale for the tests after this one.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(new FileTransfer(located.getPath(), "").getXmlString().contains(
                    "<Location><marker format=\"GeoLocation\" lat=\"35.500000\" sn=\"N\" lon=\"139.750000\" ew=\"E\" alt=\"40/1\" speed=\"5/1\" /></Location>"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void logLinesAreSplitAcrossReads() throws Exception {
        // The 8000-character line has to come out whole even though it is read in pieces, as the
        // test's name states.
        char[] longLine = new char[8000];
        Arrays.fill(longLine, 'a');
        char[] splitLine = new char[200];
        Arrays.fill(splitLine, 'b');
        File log = new File(activity.mLogDir, "20000101_000000.log");
        Files.write(log.toPath(), (new String(longLine) + "\n" + new String(splitLine) + "\nlast\n").getBytes());
        click(R.id.btn_config);
        clickRow(6);
        clickRow(1);
        // The lines arrive asynchronously, so the test polls until all three are in.
        waitFor(() -> LogTextContent.ITEMS.size() == 3);
        assertEquals(new String(longLine), LogTextContent.getItem(0).content);
        assertEquals(new String(splitLine), LogTextContent.getItem(1).content);
        // The trailing newline adds no empty fourth item.
        assertEquals("last", LogTextContent.getItem(2).content);
    }

    @Test
    public void transferProgressOnlyMovesForwardAndEndsTheRowAt100() {
        TransferContent.addItem(new TransferContent.TransferItem(5, "a.jpg", "/x/a.jpg", "first"));
        TransferContent.addItem(new TransferContent.TransferItem(6, "b.jpg", "/x/b.jpg", "second"));
        // Items c and d carry the number -1, which no progress report names.
        TransferContent.addItem(new TransferContent.TransferItem(-1, "c.jpg", "/x/c.jpg", "third"));
        TransferContent.addItem(new TransferContent.TransferItem(-1, "d.jpg", "/x/d.jpg", "fourth"));
        activity.mSetting.mHasLicense = true;
        click(R.id.btn_file);
        shadowOf(dialog()).clickOnItem(4);
        idle();
        // 30 after 40 is ignored because progress only rises, and 9 matches no item, so it is
        // dropped.
        activity.OnStcFileTransferStateChange(5, 40);
        activity.OnStcFileTransferStateChange(5, 30);
        activity.OnStcFileTransferStateChange(9, 50);
        idle();
        assertEquals(40, TransferContent.getItem(5).progress);
        RecyclerView list = view(R.id.list);
        assertEquals(40, ((ProgressBar)list.getChildAt(0).findViewById(R.id.prg_file_progress)).getProgress());

        clickRow(0);
        // Reaching 100 removes item 5 from TransferContent and its row, even while the dialog
        // opened by the row click is still up.
        activity.OnStcFileTransferStateChange(5, 100);
        idle();
        assertNull(TransferContent.getItem(5));
        assertEquals(Arrays.asList("b.jpg | second", "c.jpg | third", "d.jpg | fourth"), rows());
        // Confirming that dialog after its item is gone leaves the three remaining rows.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, rows().size());
        clickRow(2);
        // Confirming for d.jpg at row 2 removes it.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("b.jpg | second", "c.jpg | third"), rows());
    }

    @Test
    public void settingEditorsEnableSaveByTheirRules() {
        click(R.id.btn_config);
        clickRow(2);
        // Of these inputs, only "4" enables saving; empty, "5" and "01" do not.
        expectSave(new String[] {"", "4", "5", "01"}, new boolean[] {false, true, false, false});
        click(R.id.btn_back);
        clickRow(0);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText)view(R.id.edt_item_value)).getInputType());
        // An empty value is allowed and "#" alone is refused while "a#b" passes; 15 characters
        // pass and 16 fail.
        expectSave(new String[] {"", "#", "a#b", "123456789012345", "1234567890123456"},
                new boolean[] {true, false, true, true, false});
    }

    /**
     * Types each text into the editor and checks the save button, naming the text in any failure.
     */
    private void expectSave(String[] texts, boolean[] enabled) {
        for (int i = 0; i < texts.length; i++) {
            ((EditText)view(R.id.edt_item_value)).setText(texts[i]);
            assertEquals(texts[i], enabled[i], view(R.id.btn_save).isEnabled());
        }
    }
}
