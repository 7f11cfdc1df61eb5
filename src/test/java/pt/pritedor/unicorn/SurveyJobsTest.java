/*
 * Drives the survey and contest screens end to end under Robolectric. Each test first sets up a
 * user with stored interests and the survey list fetched from the server. It then starts screens
 * from intents, waits for their lists to fill, and taps rows and buttons. Finally it checks the
 * shown texts, the intents the screens start, the dialogs and toasts, and the answers the server
 * recorded for that user. The fields user and host are set by user(...), which must run before
 * menu(...), participoAnswer(...) or play(...), since those read them.
 */
package pt.pritedor.unicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pt.pritedor.unicorn.activities.ChooseInterestsActivity;
import pt.pritedor.unicorn.activities.ContestActivity;
import pt.pritedor.unicorn.activities.ContestQuestionActivity;
import pt.pritedor.unicorn.activities.MainActivity;
import pt.pritedor.unicorn.activities.ParticipoActivity;
import pt.pritedor.unicorn.activities.ParticipoAnswerActivity;
import pt.pritedor.unicorn.activities.ParticipoByCategoryActivity;
import pt.pritedor.unicorn.activities.ParticipoQuestionActivity;
import pt.pritedor.unicorn.activities.ParticipoQuestionByCategoryActivity;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.data.DBHelper;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.DrawableUtils;
import pt.pritedor.unicorn.utils.Utils;

/** Surveys (Participo, J23-J26) and contests (J27-J28), each user answering against the DeskMan replacement. */
@Config(qualifiers = "h2000dp") // every list row on screen
public class SurveyJobsTest extends AppTestBase {
    /**
     * Email of the current test's user; play(...) and the answer checks look up the server's
     * recorded answers under it.
     */
    private String user;
    /**
     * A bare Activity used as the Context for building intents and for Utils.getNext; it is null
     * until user(...) runs.
     */
    private Activity host;

    /** A configured user interested in Ambiente (1) and Cultura (2), with the areas list loaded as the app does. */
    private void user(String email) {
        user = email;
        configuredUser(email);
        // Marks areas 1 and 2 as chosen and 3 and 4 as not, and sets first_time_setting_interests
        // to false so the interests count as already set.
        prefs().edit().putString("key_userinterests", "1=1,2=1,3=0,4=0").putBoolean("first_time_setting_interests", false).commit();
        // One-element array so the lambda can write the reply; it stays null until the callback
        // runs, which the await below waits on, and a failed request stores "" so the wait still
        // ends.
        final String[] reply = new String[1];
        DataComm.getServerData((tag, ok, data) -> reply[0] = ok ? (String) data : "", "customerquizes", "MM", "s");
        await(() -> reply[0] != null);
        // Stores the fetched survey list the way the app does, so the screens read the same areas
        // and questions.
        Globals.saveSurveys(reply[0]);
        // Built and set up only to serve as a Context for intents.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Finds the first menu entry whose type matches and returns the intent Utils.getNext builds
     * for it; with no match it returns null, and a caller such as
     * menu("participo").getSerializableExtra would then throw a NullPointerException.
     */
    private Intent menu(String type) {
        for (ServiceData sd : DataList.get(null))
            if (type.equals(sd.getType()))
                return Utils.getNext(host, 0, sd);
        return null;
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start, resume and visible, so the returned screen has laid out its
        // views.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListView list(Activity a, int id, int rows) {
        ListView list = a.findViewById(id);
        // Waits for the adapter to exist, hold at least rows items and have that many child views
        // laid out; the child count matters because the helpers here read rows through getChildAt,
        // which only covers rows on screen.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows && list.getChildCount() >= rows);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            // A row without the given id is taken as a section separator and contributes its
            // separator text, so headers appear in order among the items; a row with neither view
            // would throw a NullPointerException.
            out.add((t != null ? t : (TextView) list.getChildAt(i).findViewById(R.id.separator)).getText().toString());
        }
        return out;
    }

    private static void tap(ListView list, int row) {
        // The row index is passed as both the position and the id.
        list.performItemClick(list.getChildAt(row), row, row);
        // Runs the main looper's pending tasks so whatever the click posted has happened before
        // the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** text of the app's own toast (UnicornToast shows its text in a custom view) */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent participoAnswer(String quid) {
        // Opens the answer screen for one question, identified by the "quid" string extra.
        return new Intent(host, ParticipoAnswerActivity.class).putExtra("quid", quid);
    }

    // J23: counters of recent and older surveys; each list, and the interests screen
    @Test
    public void surveyCountersOpenTheirListsAndTheInterests() {
        user("j23@exemplo.pt");
        // Copies the service data from the menu's own intent into an intent for ParticipoActivity,
        // so this screen gets the same data it would get from the menu.
        Intent intent = new Intent(host, ParticipoActivity.class).putExtra("servicedata", (ServiceData) menu("participo").getSerializableExtra("servicedata"));
        ParticipoActivity screen = start(ParticipoActivity.class, intent);
        // Four rows: recent, older, an empty row and the interests button, as the asserted texts
        // show.
        ListView buttons = list(screen, R.id.list, 4);
        // The counts appear after the list first shows, so the test waits until the first label
        // holds its bracketed count.
        await(() -> texts(buttons, R.id.btnText).get(0).contains("("));
        assertEquals("[Mais Recentes ( 3 ), Mais Antigas ( 2 ), , Áreas de Interesse]", texts(buttons, R.id.btnText).toString());
        // the rows' background, cached on the first row: asked again at a size, it has that size
        assertEquals(Utils.dpsToPixel(screen, 40), DrawableUtils.parse(screen, "button", R.drawable.retanguloazul, 40, 40).getBounds().width());

        // Robolectric records the started intent without launching it, so the next line builds the
        // question screen from it by hand.
        buttons.getChildAt(0).findViewById(R.id.btnText).performClick();
        ParticipoQuestionActivity recent = start(ParticipoQuestionActivity.class, shadowOf(screen).getNextStartedActivity());
        ListView questions = list(recent, R.id.list, 3);
        assertEquals("[Separa o lixo em casa?, Que ecopontos usa?, Em que dia prefere as Festas?]", texts(questions, R.id.txtAnswer).toString());
        // Row 2's survey title is shown in txtQuiz alongside its question text.
        assertEquals("Festas do Município", text(questions.getChildAt(2), R.id.txtQuiz));
        // Row 1 is the second recent question, whose id 502 is passed on in "quid".
        tap(questions, 1);
        assertEquals("502", shadowOf(recent).getNextStartedActivity().getStringExtra("quid"));

        buttons.getChildAt(1).findViewById(R.id.btnText).performClick();
        ParticipoQuestionActivity older = start(ParticipoQuestionActivity.class, shadowOf(screen).getNextStartedActivity());
        // The older list holds the two questions of the Programação cultural survey that J25
        // shows.
        assertEquals("[Como avalia a Feira do Livro?, Que eventos gostaria de ter?]", texts(list(older, R.id.list, 2), R.id.txtAnswer).toString());

        // Child 2 is the empty row, so the interests button is child 3.
        buttons.getChildAt(3).findViewById(R.id.btnText).performClick();
        assertEquals(ChooseInterestsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // J24: the menu's Participo shows the interest areas with open surveys, one button per area
    @Test
    public void participoShowsTheAreasWithOpenSurveys() {
        user("j24@exemplo.pt");
        ParticipoByCategoryActivity screen = start(ParticipoByCategoryActivity.class, menu("participo"));
        ListView rows = list(screen, R.id.list, 1);
        assertEquals(1, rows.getAdapter().getCount()); // five questions, two areas, one row of two buttons
        // Each button is a ViewGroup whose child 1 is the label text view.
        ViewGroup left = rows.getChildAt(0).findViewById(R.id.btnItemLeft), right = rows.getChildAt(0).findViewById(R.id.btnItemRight);
        assertEquals("Ambiente Cultura", ((TextView) left.getChildAt(1)).getText() + " " + ((TextView) right.getChildAt(1)).getText());
        rows.getChildAt(0).findViewById(R.id.btnItemRight).performClick();
        Intent cultura = shadowOf(screen).getNextStartedActivity();
        assertEquals(ParticipoQuestionByCategoryActivity.class.getName(), cultura.getComponent().getClassName());
        // The area id travels as a Long in the "category" extra; Cultura is area 2 in the stored
        // interests.
        assertEquals(2L, cultura.getSerializableExtra("category"));
        assertEquals("Cultura", cultura.getStringExtra("title"));
    }

    // J25: an area's questions under their survey; an answer marks it and opens the next one of that survey
    @Test
    public void areaQuestionsGroupedBySurveyAnsweredInTurn() {
        user("j25@exemplo.pt");
        ParticipoByCategoryActivity areas = start(ParticipoByCategoryActivity.class, menu("participo"));
        // The right button of the first row is Cultura.
        list(areas, R.id.list, 1).getChildAt(0).findViewById(R.id.btnItemRight).performClick();
        ParticipoQuestionByCategoryActivity screen = start(ParticipoQuestionByCategoryActivity.class, shadowOf(areas).getNextStartedActivity());
        // Five rows: two survey headers, read through their separator text, and three questions.
        ListView rows = list(screen, R.id.list, 5);
        // 601 and 602 of survey 60 come around 611 of survey 61
        assertEquals("[Programação cultural, Como avalia a Feira do Livro?, Que eventos gostaria de ter?, Festas do Município, Em que dia prefere as Festas?]",
                texts(rows, R.id.txtAnswer).toString());

        // Row 1 is question 601, the first under the Programação cultural header.
        tap(rows, 1);
        IntentForResult first = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("601", first.intent.getStringExtra("quid"));
        // Returning RESULT_OK from the answer screen makes this screen mark the row answered and
        // start the next question of the same survey.
        shadowOf(screen).receiveResult(first.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.answered_icon).getVisibility());
        IntentForResult second = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("602", second.intent.getStringExtra("quid"));
        // Clears the recorded starts so the null check below only sees what the last result
        // started.
        shadowOf(screen).clearNextStartedActivities();
        // Once 602, the last question of survey 60, is answered, a thanks dialog shows instead of
        // another question.
        shadowOf(screen).receiveResult(second.intent, Activity.RESULT_OK, null);
        assertEquals("Respondeu a todas as perguntas do questionário \"Programação cultural\".\nObrigado pela sua colaboração.",
                shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivity()); // 611 belongs to another survey
    }

    // J25 from a "new question" notification: the area's title, the question in green, answers kept in SQLite, Back to the menu
    @Test
    public void notifiedQuestionIsShownInItsArea() {
        user("j25n@exemplo.pt");
        // 601 is stored as answered in the local database beforehand, so the screen must read the
        // mark from there.
        DBHelper.get().setQuestionAnswered("60", "601");
        // The "title" extra says Sondagens yet the screen shows Cultura, so on this path the title
        // comes from the category.
        Intent intent = new Intent(host, ParticipoQuestionByCategoryActivity.class).putExtra("category", 2L)
                .putExtra("quid", 602L).putExtra("title", "Sondagens").putExtra("from_notification", true);
        ParticipoQuestionByCategoryActivity screen = start(ParticipoQuestionByCategoryActivity.class, intent);
        ListView rows = list(screen, R.id.list, 5);
        assertEquals("Cultura", ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.answered_icon).getVisibility());
        // The notified question, 602, is drawn in green.
        assertEquals(Color.GREEN, ((TextView) rows.getChildAt(2).findViewById(R.id.txtAnswer)).getCurrentTextColor());

        // Answering 602 completes survey 60, since 601 was already marked, so the thanks dialog
        // shows.
        tap(rows, 2);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Respondeu a todas"));
        // When opened from a notification, Back starts MainActivity.
        screen.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // J26: a single-choice question: nothing chosen is refused; the one option chosen is sent
    @Test
    public void singleChoiceAnswerIsSent() {
        user("j26@exemplo.pt");
        ParticipoAnswerActivity screen = start(ParticipoAnswerActivity.class, participoAnswer("601"));
        ListView options = list(screen, R.id.list, 3);
        assertEquals("Como avalia a Feira do Livro?", ((TextView) screen.findViewById(R.id.txtQuestion)).getText().toString());
        assertEquals("[Muito boa, Razoável, Fraca]", texts(options, R.id.txtAnswer).toString());
        screen.findViewById(R.id.submit_button).performClick();
        // Submitting with no option chosen only shows this toast.
        assertEquals("Por favor seleccione a sua resposta antes de a submeter.", toast());

        // Choosing option 3 and then option 2 leaves only option 2 chosen, so the server receives
        // [2].
        options.getChildAt(2).findViewById(R.id.radBtn).performClick();
        options.getChildAt(1).findViewById(R.id.radBtn).performClick();
        screen.findViewById(R.id.submit_button).performClick();
        // Two toasts by then: the refusal and the save confirmation.
        await(() -> server.answerOf(user, "601") != null && ShadowToast.shownToastCount() == 2);
        assertEquals("[2]", server.answerOf(user, "601"));
        assertEquals("Opção gravada no Servidor", toast());
        // The screen closes with RESULT_OK, the result the list screens in J25 take as answered.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // an option with its own image keeps its title
        ParticipoAnswerActivity festas = start(ParticipoAnswerActivity.class, participoAnswer("611"));
        assertEquals("[Sexta-feira, Sábado]", texts(list(festas, R.id.list, 2), R.id.txtAnswer).toString());
    }

    // J26 rules: a multiple-choice question sends every option on/off; a failed save says so
    @Test
    public void multipleChoiceSendsEveryOptionAndSaveErrorsAreShown() {
        user("j26m@exemplo.pt");
        ParticipoAnswerActivity screen = start(ParticipoAnswerActivity.class, participoAnswer("602"));
        ListView options = list(screen, R.id.list, 3);
        // Ticking options 1, 2 and 3 and then unticking 2 leaves 1 and 3 ticked, which is what the
        // server receives.
        options.getChildAt(0).findViewById(R.id.chkBtn).performClick();
        options.getChildAt(1).findViewById(R.id.chkBtn).performClick();
        options.getChildAt(2).findViewById(R.id.chkBtn).performClick();
        options.getChildAt(1).findViewById(R.id.chkBtn).performClick(); // unticked again
        screen.findViewById(R.id.submit_button).performClick();
        await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("[1, 3]", server.answerOf(user, "602"));

        ParticipoAnswerActivity again = start(ParticipoAnswerActivity.class, participoAnswer("501"));
        list(again, R.id.list, 3).getChildAt(0).findViewById(R.id.radBtn).performClick();
        // Points the app at port 1 on the local host, where nothing listens, so the next submit
        // fails to connect.
        UnicornApplication.setServer("http://127.0.0.1:1/unicorn/service");
        again.findViewById(R.id.submit_button).performClick();
        await(() -> ShadowToast.shownToastCount() == 4);
        assertEquals("Erro de gravação. Tente mais tarde", toast());

        ParticipoAnswerActivity failed = start(ParticipoAnswerActivity.class, participoAnswer("603")); // no connection: the question is not loaded
        // Loading fails through the same server address, and the screen finishes itself after
        // showing the message.
        await(failed::isFinishing);
        assertEquals("Não foi possível comununicar com o servidor", toast());
    }

    /**
     * Opens the contests list from the menu's jogos entry and waits for its two rows.
     */
    private ContestActivity contests() {
        ContestActivity screen = start(ContestActivity.class, menu("jogos"));
        list(screen, R.id.list, 2);
        return screen;
    }

    /**
     * Row index of the entry with that name, or -1 if no shown row has it.
     */
    private static int row(ListView list, String name) {
        return texts(list, R.id.txtAnswer).indexOf(name);
    }

    /** plays the contest question the screen started: taps the option, sent, then the next button */
    private int play(Activity contest, int option) {
        // Takes the question the contest screen started for a result and runs it as its own
        // screen.
        IntentForResult started = shadowOf(contest).getNextStartedActivityForResult();
        ContestQuestionActivity question = start(ContestQuestionActivity.class, started.intent);
        tap(list(question, R.id.answersList, 2), option);
        // Waits until the server has recorded an answer for this question, so the next button is
        // pressed only after it was sent.
        await(() -> server.answerOf(user, started.intent.getStringExtra("quid")) != null);
        question.findViewById(R.id.next_question_button).performClick();
        // Feeds the question's result code back to the contest screen, which then starts the next
        // question or ends the contest.
        shadowOf(contest).receiveResult(started.intent, shadowOf(question).getResultCode(), null);
        // The result is RESULT_OK for a right answer and 123 for a wrong one, as the test below
        // shows.
        return shadowOf(question).getResultCode();
    }

    // J27: a contest played question after question, its results with percentage and chart; an answered one stays closed
    @Test
    public void contestIsPlayedToItsResults() {
        user("j27@exemplo.pt");
        ContestActivity screen = contests();
        ListView rows = screen.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount()); // three questions in two contests
        tap(rows, row(rows, "Quiz da Cidade"));
        assertEquals(123, play(screen, 1)); // 701 wrong
        // Kept to detect the list reload that follows the last question.
        ListAdapter first = rows.getAdapter();
        assertEquals(Activity.RESULT_OK, play(screen, 0)); // 702 right
        await(() -> rows.getAdapter() != first); // the list is reloaded
        AlertDialog results = dialog();
        assertEquals("Resultados", shadowOf(results).getTitle().toString());
        // One right answer out of two gives 50%.
        assertEquals("Respondeu correctamente a 50% das perguntas do concurso \"Quiz da Cidade\".",
                ((TextView) results.findViewById(R.id.results_message)).getText().toString());
        // The first slice counts wrong answers and the second right ones, one each here.
        List<PieEntry> chart = ((PieChart) results.findViewById(R.id.chart)).getData().getDataSet().getValues();
        assertEquals("Erradas 1.0, Correctas 1.0", chart.get(0).getLabel() + " " + chart.get(0).getValue() + ", "
                + chart.get(1).getLabel() + " " + chart.get(1).getValue());

        tap(rows, row(rows, "Desafio Verde")); // one question, not repeatable: closed on the same list once played
        ListAdapter played = rows.getAdapter();
        // Its only question is answered, so the contest ends and the list reloads.
        play(screen, 1);
        await(() -> rows.getAdapter() != played);
        // Cleared so the null check below only concerns the tap that follows.
        shadowOf(screen).clearNextStartedActivities();
        tap(rows, row(rows, "Desafio Verde"));
        assertEquals("Pergunta já respondida", toast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        tap(rows, row(rows, "Quiz da Cidade")); // repeatable: played again
        // Playing again starts back at the first question, 701.
        assertEquals("701", shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("quid"));

        // without the menu's service data, which the screen allows: played question after question
        ContestActivity bare = start(ContestActivity.class, new Intent(host, ContestActivity.class).putExtra("servicedata", (ServiceData) null));
        ListView bareRows = list(bare, R.id.list, 2);
        tap(bareRows, row(bareRows, "Quiz da Cidade"));
        // After 701 is answered through option 0, the next question started is 702.
        play(bare, 0);
        assertEquals("702", shadowOf(bare).getNextStartedActivityForResult().intent.getStringExtra("quid"));
    }

    // J28: a timed contest question: the right and wrong options shown and sent
    @Test
    public void contestAnswerIsShownAndSent() {
        user("j28@exemplo.pt");
        // Opened directly with a quid, without a contest screen behind it.
        Intent intent = new Intent(host, ContestQuestionActivity.class).putExtra("quid", "701");
        ContestQuestionActivity screen = start(ContestQuestionActivity.class, intent);
        ListView options = list(screen, R.id.answersList, 3);
        assertEquals("Em que século foi construído o castelo?", ((TextView) screen.findViewById(R.id.txtQuestion)).getText().toString());
        TextView timer = screen.findViewById(R.id.timer);
        // The countdown starts at 30.
        assertEquals("30", timer.getText().toString());
        // After 21 seconds, 9 remain and the timer text is red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("9", timer.getText().toString());
        assertEquals(Color.RED, timer.getCurrentTextColor());

        // Option 3 is chosen and sent as "3"; the later tap on option 0 is not sent.
        tap(options, 2);
        tap(options, 0); // a second tap is not taken
        await(() -> server.answerOf(user, "701") != null);
        assertEquals("3", server.answerOf(user, "701"));
        // The chosen wrong option is drawn in the red shade and the right option, row 0, in the
        // green shade.
        assertEquals(Color.parseColor("#c50505"), ((TextView) options.getChildAt(2).findViewById(R.id.answerOptionText)).getCurrentTextColor());
        assertEquals(Color.parseColor("#97c000"), ((TextView) options.getChildAt(0).findViewById(R.id.answerOptionText)).getCurrentTextColor());
        screen.findViewById(R.id.next_question_button).performClick();
        // 123 is the result code a wrong answer returns to the contest screen.
        assertEquals(123, shadowOf(screen).getResultCode());
    }

    // J28 rules: time out counts as wrong and takes no later answer; giving up is sent and ends the contest
    @Test
    public void contestTimeoutAndGivingUp() {
        user("j28g@exemplo.pt");
        ContestActivity contest = contests();
        ListView rows = contest.findViewById(R.id.list);
        tap(rows, row(rows, "Quiz da Cidade"));
        IntentForResult started = shadowOf(contest).getNextStartedActivityForResult();
        ContestQuestionActivity timed = start(ContestQuestionActivity.class, started.intent);
        ListView options = list(timed, R.id.answersList, 3);
        // Letting 31 seconds pass runs the 30-second countdown out to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("0", ((TextView) timed.findViewById(R.id.timer)).getText().toString());
        tap(options, 0); // the right option, too late
        timed.findViewById(R.id.next_question_button).performClick();
        // Timing out returns 123, as a wrong answer does.
        assertEquals(123, shadowOf(timed).getResultCode());
        shadowOf(contest).receiveResult(started.intent, 123, null);

        started = shadowOf(contest).getNextStartedActivityForResult();
        // Even after a time out, the next question, 702, is started.
        assertEquals("702", started.intent.getStringExtra("quid"));
        ContestQuestionActivity next = start(ContestQuestionActivity.class, started.intent);
        list(next, R.id.answersList, 2);
        // Back asks for confirmation before giving up.
        next.onBackPressed();
        assertEquals("Tem a certeza que pretende desistir?", shadowOf(dialog()).getTitle().toString());
        // The negative button confirms giving up, as the finishing check below shows.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.isFinishing());
        await(() -> server.answerOf(user, "702") != null);
        // Giving up sends an empty answer for 702, while the timed-out 701 sent nothing.
        assertEquals("", server.answerOf(user, "702"));
        assertNull(server.answerOf(user, "701"));
        shadowOf(contest).clearNextStartedActivities();
        ListAdapter before = rows.getAdapter();
        // RESULT_CANCELED ends the contest: no next question starts and the list reloads.
        shadowOf(contest).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(contest).getNextStartedActivity());
        await(() -> rows.getAdapter() != before); // the list is reloaded
        assertEquals("Tem a certeza que pretende desistir?", shadowOf(dialog()).getTitle().toString()); // no results

        // the screen not shown (as when left) while its question loads: the time runs out with no option rows laid out
        ActivityController<ContestQuestionActivity> away = Robolectric.buildActivity(ContestQuestionActivity.class,
                new Intent(host, ContestQuestionActivity.class).putExtra("quid", "701")).create().start().resume();
        // The screen is created, started and resumed but never made visible, so no option rows are
        // laid out; the wait ends once the timer shows its first value.
        await(() -> ((TextView) away.get().findViewById(R.id.timer)).getText().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The screen is made visible only after the time ran out, and the timer must still read 0.
        away.visible();
        assertEquals("0", ((TextView) away.get().findViewById(R.id.timer)).getText().toString());
        // a question that fails to load closes with the message
        ContestQuestionActivity gone = start(ContestQuestionActivity.class, new Intent(host, ContestQuestionActivity.class).putExtra("quid", "799"));
        await(gone::isFinishing);
        assertEquals("Não foi possível comununicar com o servidor", toast());
    }
}
