/*
 * Drives the voice-note screens of one patient under Robolectric, from the patient list through
 * the note list to the editor, and checks the data file, the task file and the sound files they
 * leave behind. setUp makes saves run inline and replaces the media decoder with one that reads
 * each WAV header under the sound directory, so lengths and playback timing come from real
 * recordings. openList, openEditor and closeEditor move the activities through their lifecycle by
 * hand and share the list and editor controllers, so openEditor must follow openList, and
 * closeEditor must follow a click that finishes the editor. Every MediaPlayer created is
 * collected, so a test can check that each one ended.
 */
package com.obnezo.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Job 23: voice notes of a patient, from the patient detail (record, play, rename, delete). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class NotesVocalesTest
{
	/**
	 * Controller of the note list built by openList; openEditor and closeEditor pause, stop,
	 * restart and resume it around each editor.
	 */
	private ActivityController<NotesVocalesListActivity> list;
	/**
	 * Controller of the editor opened last by openEditor; closeEditor reads its result from here,
	 * so only one editor is in play at a time.
	 */
	private ActivityController<Edition_NoteVocaleActivity> editor;
	/**
	 * Filled by the create listener in setUp with each player the app builds, whether for a length
	 * or for playback; the first test checks all of them at its end.
	 */
	private final java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();

	@Before
	public void setUp()
	{
		VegaTestSupport.freshProcess();
		// the saves run at once on the calling thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the "decoder" reads the length of a WAV file from its header; other paths cannot be played
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// The directory is listed again on each lookup, so a file recorded during the test is
			// found; listFiles gives null while the directory does not exist yet. wavMillis also
			// asserts the header, so a malformed file fails the test inside the decoder.
			File[] files = soundDir().listFiles();
			for (File f : files == null ? new File[0] : files)
				if (ds.equals(DataSource.toDataSource(f.getAbsolutePath())))
					return new ShadowMediaPlayer.MediaInfo(wavMillis(f), 0);
			return null;
		});
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
	}

	@Test
	public void recordPlaySaveAndRenameAVoiceNote() throws Exception
	{
		// An empty extra section gives the patient no notes, so the empty-list layout shows.
		openList("");
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.noDocLayout).getVisibility());
		// Null rows means the "+" button: a new note gets a fresh ref in its intent, and its
		// default title is shown only as a hint.
		Edition_NoteVocaleActivity ed = openEditor(null);
		String ref = ed.getIntent().getStringExtra("ref");
		String hint = ((EditText) ed.findViewById(R.id.edtTitreNote)).getHint().toString();
		assertTrue(hint, hint.startsWith("Note vocale du "));
		assertEquals(View.GONE, ed.findViewById(R.id.btnDel).getVisibility());

		// The first click on record asks for RECORD_AUDIO; the grant is simulated in two steps,
		// the shadow app gaining the permission and the result being delivered by hand, after
		// which recording starts and play is disabled.
		ed.findViewById(R.id.imgRecord).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(ed).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
		shadowOf(VegaTestSupport.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ed.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(View.VISIBLE, ed.findViewById(R.id.btnRecording).getVisibility());
		assertFalse(ed.findViewById(R.id.imgPlay).isEnabled());
		// A real sleep, since the recorder writes samples over wall-clock time; the 900 to 3000 ms
		// window below absorbs scheduling delays.
		Thread.sleep(1000);
		ed.findViewById(R.id.imgRecord).performClick();
		assertEquals(View.INVISIBLE, ed.findViewById(R.id.btnRecording).getVisibility());
		// The second record click stops it; the length comes from the file header, not from the
		// sleep.
		long ms = wavMillis(new File(soundDir(), ref + ".wav"));
		assertTrue("length " + ms, ms >= 900 && ms < 3000);
		String length = text(ed, R.id.txtSoundLength);
		// Seconds with at most two decimals: 1234 ms gives 1.234 s, printed as 1.23 with the
		// locale's separator, then " s".
		assertEquals(new java.text.DecimalFormat("#.0#").format(ms / 1000f) + " s", length);

		// Play shows the stop button and swaps the play icon for pause; a second click pauses and
		// restores the play icon, and stop hides itself.
		ed.findViewById(R.id.imgPlay).performClick();
		assertEquals(View.VISIBLE, ed.findViewById(R.id.imgStop).getVisibility());
		assertEquals(R.drawable.button_audio_pause30x30, shadowOf(((android.widget.ImageButton) ed.findViewById(R.id.imgPlay)).getDrawable()).getCreatedFromResId());
		ed.findViewById(R.id.imgPlay).performClick();
		assertEquals(R.drawable.button_audio_play30x30, shadowOf(((android.widget.ImageButton) ed.findViewById(R.id.imgPlay)).getDrawable()).getCreatedFromResId());
		ed.findViewById(R.id.imgStop).performClick();
		assertEquals(View.INVISIBLE, ed.findViewById(R.id.imgStop).getVisibility());

		// OK saves the note; closeEditor hands the result back to the list, which then shows one
		// row.
		ed.findViewById(R.id.btnOk).performClick();
		closeEditor();
		ListView rows = (ListView) list.get().findViewById(R.id.listNotes);
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(VegaTestSupport.rowText(rows, 0).startsWith(hint + " | "));
		String data = VegaTestSupport.dataFile();
		// The saved record is flagged as added, links the note ref to patient B001, and stores the
		// hint as its title and the WAV path relative to external storage.
		assertTrue(data, data.contains("<ADDED>1</ADDED>"));
		assertTrue(data, data.contains("<REF>" + ref + "</REF><REFBENEF>B001</REFBENEF>"));
		assertTrue(data, data.contains("<LIBELLE>" + hint + "</LIBELLE><FILENAME>vega/sound/" + ref + ".wav</FILENAME>"));
		// The task file gets a task with NAT 1 that carries the same file path.
		assertTrue(VegaTestSupport.taskFile().contains("<NAT>1</NAT>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='FILENAME'>vega/sound/" + ref + ".wav</P>"));

		// Reopening the saved note: recording is no longer offered, and the title and length are
		// reloaded.
		ed = openEditor(rows);
		assertEquals(View.GONE, ed.findViewById(R.id.imgRecord).getVisibility());
		assertEquals(hint, text(ed, R.id.edtTitreNote));
		assertEquals(length, text(ed, R.id.txtSoundLength));
		ed.findViewById(R.id.imgPlay).performClick();
		// Advancing the clock by the recorded length plus a 100 ms margin lets the shadow player
		// finish, so the stop button hides.
		VegaTestSupport.idle(ms + 100); // played to its end
		assertEquals(View.INVISIBLE, ed.findViewById(R.id.imgStop).getVisibility());
		ed.findViewById(R.id.imgPlay).performClick(); // still playing when the screen closes
		((EditText) ed.findViewById(R.id.edtTitreNote)).setText("Plaie du pied");
		ed.findViewById(R.id.btnOk).performClick();
		closeEditor();
		// The rename updates the row and the record and queues a task with NAT 2 holding the new
		// LIBELLE.
		assertTrue(VegaTestSupport.rowText(rows, 0).startsWith("Plaie du pied | "));
		assertTrue(VegaTestSupport.dataFile().contains("<LIBELLE>Plaie du pied</LIBELLE>"));
		assertTrue(VegaTestSupport.taskFile().contains("<NAT>2</NAT>"));
		assertTrue(VegaTestSupport.taskFile().contains("<P COL='LIBELLE'>Plaie du pied</P>"));

		ed = openEditor(rows);
		((EditText) ed.findViewById(R.id.edtTitreNote)).setText("Plaie du pied droit");
		editor.pause().resume(); // the user leaves the app briefly
		ed.findViewById(R.id.btnOk).performClick();
		closeEditor();
		// The title typed before the pause is still the one that gets saved.
		assertTrue(VegaTestSupport.dataFile().contains("<LIBELLE>Plaie du pied droit</LIBELLE>"));
		// every player (lengths, plays stopped, ended or left playing) was released
		for (android.media.MediaPlayer p : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
	}

	@Test
	public void notesAreSortedByStoredDateAndDeletedOnThePhoneOnlyOrAlsoOnVega() throws Exception
	{
		// Two notes whose sound files openList records beforehand; V2 carries the earlier DATE.
		openList("<FIC ssv=\"NOTESVOCALE\">"
				+ "<NOTESVOCALE><REF>V1</REF><REFBENEF>B001</REFBENEF><DATE>20140310</DATE><LIBELLE>Plaie</LIBELLE><FILENAME>vega/sound/V1.wav</FILENAME></NOTESVOCALE>"
				+ "<NOTESVOCALE><REF>V2</REF><REFBENEF>B001</REFBENEF><DATE>20140304</DATE><LIBELLE>Tension</LIBELLE><FILENAME>vega/sound/V2.wav</FILENAME></NOTESVOCALE>"
				+ "</FIC>");
		ListView rows = (ListView) list.get().findViewById(R.id.listNotes);
		// Rows are ordered by DATE ascending, so V2 (Tension) comes first, with the date written
		// out in French.
		assertEquals("Tension | mardi 4 mars 2014", VegaTestSupport.rowText(rows, 0));
		assertEquals("Plaie | lundi 10 mars 2014", VegaTestSupport.rowText(rows, 1));

		// Deleting the first row (V2) on the phone only drops it from the list and writes no task
		// at all.
		delete(openEditor(rows), R.id.btnTelOnly);
		assertEquals(1, rows.getAdapter().getCount());
		assertFalse(VegaTestSupport.taskFile().contains("TACHE"));
		// Deleting the remaining note V1 with btnTelAndVega queues a task for V1 only, while both
		// deletions mark their records removed.
		delete(openEditor(rows), R.id.btnTelAndVega);
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.noDocLayout).getVisibility());
		String tasks = VegaTestSupport.taskFile();
		assertTrue(tasks, tasks.contains("<NAT>3</NAT>\n<FIC>[NOTE]</FIC>"));
		assertTrue(tasks, tasks.contains("<P COL='REF'>V1</P>"));
		assertFalse(tasks, tasks.contains("V2"));
		// Counts the REMOVED markers: n markers split the text into n+1 pieces.
		assertEquals(2, VegaTestSupport.dataFile().split("<REMOVED>1</REMOVED>").length - 1);
	}

	@Test
	public void okIsRefusedWithoutARecordingAndCancelRemovesTheNoteAndItsFile() throws Exception
	{
		openList("");
		// The permission is granted up front, so the record click starts at once without the
		// request round trip of the first test.
		shadowOf(VegaTestSupport.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Edition_NoteVocaleActivity ed = openEditor(null);
		File wav = new File(soundDir(), ed.getIntent().getStringExtra("ref") + ".wav");

		// With no sound file yet, OK shows the incomplete toast and the editor stays open.
		ed.findViewById(R.id.btnOk).performClick();
		assertEquals("Le document est incomplet.\nVérifiez les informations ou annulez votre saisie.", ShadowToast.getTextOfLatestToast());
		assertFalse(ed.isFinishing());

		// A short real recording is enough to create the WAV file.
		ed.findViewById(R.id.imgRecord).performClick();
		Thread.sleep(200);
		ed.findViewById(R.id.imgRecord).performClick();
		assertTrue(wav.exists());
		// Cancel on a new note deletes both its file and its record, and writes no task.
		ed.findViewById(R.id.btnCancel).performClick();
		closeEditor();
		assertFalse(wav.exists());
		assertEquals(0, VegaDataContainer.notesVocalesArray.size());
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.noDocLayout).getVisibility());
		assertFalse(VegaTestSupport.taskFile().contains("TACHE"));
	}

	@Test
	public void aRenameWhoseSaveFailsIsToldToTheUser() throws Exception
	{
		openList("<FIC ssv=\"NOTESVOCALE\"><NOTESVOCALE><REF>V1</REF><REFBENEF>B001</REFBENEF><DATE>20140310</DATE>"
				+ "<LIBELLE>Plaie</LIBELLE><FILENAME>vega/sound/V1.wav</FILENAME></NOTESVOCALE></FIC>");
		Edition_NoteVocaleActivity ed = openEditor((ListView) list.get().findViewById(R.id.listNotes));
		((EditText) ed.findViewById(R.id.edtTitreNote)).setText("Plaie du pied");
		// The next save of the data file fails; because saves run inline, the failure toast is
		// already out once the editor closes.
		VegaTestSupport.blockDataFile(true);
		ed.findViewById(R.id.btnOk).performClick();
		closeEditor();
		assertEquals(VegaTestSupport.SAVE_FAILED, ShadowToast.getTextOfLatestToast());
	}

	/** Non-demo data file with the given extra section; Patients, tap on LEFEBVRE Jeanne (B001), "notes vocales" row. */
	private void openList(String section) throws Exception
	{
		// Records the sound files of V1 and V2 with an immediate start and stop, before the data
		// file refers to them, so the length lookup finds a WAV header.
		for (String r : new String[] { "V1", "V2" }) {
			com.sound.Recorder take = new com.sound.Recorder(r);
			take.startRecording();
			take.stopRecording();
		}
		VegaTestSupport.saveDataFile(VegaTestSupport.demoFile("demo=\"YES\" ", "", "<FIC ssv=\"PS\">", section + "<FIC ssv=\"PS\">"));
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		fdr.findViewById(R.id.btnPatients).performClick();
		PatientsListActivity patients = VegaTestSupport.follow(fdr, PatientsListActivity.class);
		ListView rows = (ListView) patients.findViewById(R.id.listContact);
		// Row 1 must be the patient B001 before it is tapped.
		assertTrue(VegaTestSupport.rowText(rows, 1).startsWith("LEFEBVRE Jeanne"));
		VegaTestSupport.tap(rows, 1);
		Affichage_DetailContactActivity detail = VegaTestSupport.follow(patients, Affichage_DetailContactActivity.class);
		detail.findViewById(R.id.rowNotesVocales).performClick();
		// The notes row starts the list activity; it is built from that intent, then idle lets
		// posted work run before the title is checked.
		list = Robolectric.buildActivity(NotesVocalesListActivity.class, next(detail, NotesVocalesListActivity.class)).setup();
		VegaTestSupport.idle(0);
		assertEquals("Notes vocales", text(list.get(), R.id.txtBarTitle));
	}

	/** "+" (rows null) or a tap on the first row; the list goes to the background. */
	private Edition_NoteVocaleActivity openEditor(ListView rows)
	{
		if (rows == null)
			list.get().findViewById(R.id.imgBarR).performClick();
		else
			VegaTestSupport.tap(rows, 0);
		// The order follows a real transition: the list pauses, the editor is created and resumed,
		// then the list stops.
		list.pause();
		editor = Robolectric.buildActivity(Edition_NoteVocaleActivity.class, next(list.get(), Edition_NoteVocaleActivity.class)).setup();
		list.stop();
		VegaTestSupport.idle(0);
		return editor.get();
	}

	/** The editor has finished: it pauses, the list gets its result and comes back. */
	private void closeEditor()
	{
		// Only valid after a click that finishes the editor.
		assertTrue(editor.get().isFinishing());
		editor.pause();
		// The editor's own intent stands for the request; the result carries its code and no data.
		shadowOf(list.get()).receiveResult(editor.getIntent(), shadowOf(editor.get()).getResultCode(), null);
		// The list restarts and resumes before the editor stops and is destroyed, as on a real
		// back navigation.
		list.restart().resume();
		editor.stop().destroy();
		VegaTestSupport.idle(0);
	}

	private void delete(Edition_NoteVocaleActivity ed, int choice)
	{
		// btnDel opens a dialog whose buttons choose phone-only or phone-and-remote deletion; the
		// choice must finish the editor for closeEditor.
		ed.findViewById(R.id.btnDel).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		VegaTestSupport.idle(0);
		closeEditor();
	}

	private static Intent next(Activity from, Class<?> cls)
	{
		// getNextStartedActivity pops the intent, so each started screen is used once, and the
		// check fails if another screen was started instead.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}


	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static File soundDir()
	{
		// Matches the vega/sound/ prefix stored in each FILENAME.
		return new File(Environment.getExternalStorageDirectory(), "vega/sound");
	}

	/** Checks the RIFF header of a 16-bit mono PCM file against its size; returns its length in ms. */
	private static int wavMillis(File f)
	{
		// Assumes the canonical 44-byte header: the RIFF size at 4 is the file size minus 8, the
		// data size at 40 is the file size minus 44, format 1 (PCM) is at 20, one channel at 22,
		// 16 bits at 34, and the byte rate at 28 is the sample rate at 24 times two bytes per
		// frame.
		try {
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("RIFF", new String(b.array(), 0, 4, "US-ASCII"));
			assertEquals("WAVEfmt ", new String(b.array(), 8, 8, "US-ASCII"));
			assertEquals("data", new String(b.array(), 36, 4, "US-ASCII"));
			assertEquals(b.capacity() - 8, b.getInt(4));
			assertEquals(b.capacity() - 44, b.getInt(40));
			assertEquals(1, b.getShort(20));
			assertEquals(1, b.getShort(22));
			assertEquals(16, b.getShort(34));
			assertEquals(b.getInt(24) * 2, b.getInt(28));
			// Data bytes over the byte rate, computed in long so the product cannot overflow; for
			// example 88200 data bytes at 44100 Hz (88200 bytes/s) give 1000 ms.
			return (int) (b.getInt(40) * 1000L / b.getInt(28));
		} catch (java.io.IOException e) {
			// An unreadable file fails the test instead of yielding a length.
			throw new AssertionError(e);
		}
	}
}
