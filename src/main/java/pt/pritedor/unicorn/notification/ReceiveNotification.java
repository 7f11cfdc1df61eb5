/*
 * Singleton that queues incoming push notifications and sends each one to a screen or dialog
 * chosen by keys in its JSON payload. add stores a NotificationData and, when given a context,
 * calls executePendingNotifications. That method takes the oldest entry and, if the app has not
 * started yet, parks it in lastNot, registers with Globals and launches StartupActivity, so the
 * entry runs only when executeNotification is called later. execute reads the quid, rid,
 * newid/type and nottype keys and calls the matching handlers. Most handlers show a confirmation
 * dialog on the current activity when the app was active and start the target screen directly
 * otherwise. As an ICommFeedback, the object also receives the server replies to requests these
 * handlers make.
 */
package pt.pritedor.unicorn.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.activities.DetailActivity;
import pt.pritedor.unicorn.activities.EventActivity;
import pt.pritedor.unicorn.activities.HighlightActivity;
import pt.pritedor.unicorn.activities.NewActivity;
import pt.pritedor.unicorn.activities.ParticipoQuestionByCategoryActivity;
import pt.pritedor.unicorn.activities.StartupActivity;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.InterestEntry;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class ReceiveNotification implements ICommFeedback {
    /**
     * Queue of notifications not yet run, oldest first. Each executePendingNotifications call
     * removes only one entry, so entries added with a null context stay queued until a later call
     * supplies a context.
     */
    private List<NotificationData> nots = new ArrayList<>();
    /**
     * Single slot for a notification deferred until the app has started. Deferring a second one
     * before executeNotification runs overwrites the first.
     */
    private NotificationData lastNot;
    private static ReceiveNotification _inst;
    /**
     * Inside the anonymous listeners below, this means the listener, so they pass _this as the
     * ICommFeedback callback for server requests.
     */
    private ReceiveNotification _this = this;
    /**
     * Creates the one instance on first use, and every caller then shares the same queue and
     * deferred slot.
     */
    public static ReceiveNotification get() {
        if (_inst==null) {
            _inst = new ReceiveNotification();
        }
        return _inst;
    }
    public void executePendingNotifications(Context activity) {
        // Does nothing when the queue is empty.
        if (nots.size()>0) {
            final NotificationData n = nots.get(0);
            nots.remove(0);
            // If the app has not started, StartupActivity is launched as the root of a new task,
            // and the entry waits in lastNot until executeNotification is called.
            if (!Globals.isAppStarted()) {
                lastNot = n; // wait for execution until activity is enabled
                Globals.setNotitfication(this);
                Intent i = new Intent(UnicornApplication.getAppContext(), StartupActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                UnicornApplication.getAppContext().startActivity(i);
            } else {
                execute(n,activity);
            }
        }
    }

    /**
     * Runs the notification parked by executePendingNotifications. The slot and the Globals
     * registration are cleared first, so a second call finds nothing to run.
     */
    public void executeNotification(Context activity) {
        NotificationData n = lastNot;
        lastNot = null;
        Globals.setNotitfication(null);
        if (n!=null) execute(n,activity);
    }

    /**
     * Uses the given context if the notification has none, reads the dispatch keys, and runs every
     * handler whose keys are present. Each key is read in its own try block, so a missing key, a
     * non-string value or a null payload leaves just that variable null.
     */
    private void execute(NotificationData n, Context context) {
        if (n.getActivity() == null) n.setActivity(context);
        boolean hasAction = false;
        String nottype = null;
        try { nottype = (String) n.getData().get("nottype");} catch (Exception e) {}
        String quid = null;
        try { quid = (String) n.getData().get("quid");} catch (Exception e) {}
        String req = null;
        try { req = (String) n.getData().get("rid");} catch (Exception e) {}
        String newid = null;
        try { newid = (String) n.getData().get("newid");} catch (Exception e) {}
        String type = null;
        try { type = (String) n.getData().get("type");} catch (Exception e) {}

        // These checks are independent, so a payload with both quid and rid triggers both
        // handlers. quid must parse as a long; a non-numeric value throws NumberFormatException
        // out of execute.
        if (quid!=null && quid.trim().length() > 0) {
            processQuiz(n, Long.parseLong(quid), context);
            hasAction = true;
        }
        if (req!=null && req.trim().length() > 0) {
            processRequest(n, req, context);
            hasAction = true;
        }
        // News needs both newid and type; either one alone is ignored.
        if (newid!=null && newid.trim().length() > 0 && type!=null && type.trim().length()>0) {
            processNews(n, newid, type, context);
            hasAction = true;
        }
        // These two handlers do not set hasAction, so a payload with only nottype also reaches
        // processMessage. Any other nottype value does nothing here.
        if (nottype!=null && nottype.trim().length() > 0) {
            if ("actchange".equalsIgnoreCase(nottype)) {
                processStateChange(n,context);
            }
            if ("simple".equalsIgnoreCase(nottype)) {
                processSimple(n, context);
            }
        }
        if (!hasAction) processMessage(n, context);
    }

    /**
     * Only logs the foreground flag.
     */
    private void processMessage(final NotificationData n, Context context) {
        Log.w("NOT", "Active = " + n.isApplicationActive());
        if (n.isApplicationActive()) {
        }
    }

    /**
     * If the app was in the foreground and a current activity exists, a dialog on that activity
     * offers to open the question now or later; otherwise the question screen opens directly. In
     * both cases, when areaid is absent the question is requested from the server with this object
     * as callback, and CommCall later finds its area and opens the screen.
     */
    private void processQuiz(final NotificationData n, final Long qid, Context context) {
        if (n.isApplicationActive() && Globals.getCurrentActivity() != null) {
            Globals.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Globals.getCurrentActivity());
                    builder.setMessage("Existe uma nova pergunta à qual pode responder. Quer vê-la agora?");
                    builder.setPositiveButton("Ver agora", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String areaidtext = null;
                            try { areaidtext = (String) n.getData().get("areaid"); } catch (Exception e) {}
                            if (areaidtext == null) { DataComm.getQuestion(_this, PreferencesUtil.getCustomer(UnicornApplication.getAppContext()), "" + qid); return; } // its area comes with the question
                            Intent i = new Intent(n.getActivity(), ParticipoQuestionByCategoryActivity.class);
                            // NEW_TASK together with CLEAR_TASK replaces any existing task, so the
                            // question screen becomes the new root.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // areaid arrives as text and is passed on as a long category id; a
                            // non-numeric value throws here.
                            i.putExtra("category", Long.parseLong(areaidtext));
                            i.putExtra("quid", qid);
                            i.putExtra("title", "Sondagens");
                            n.getActivity().startActivity(i);
                        }
                    });
                    builder.setNegativeButton("Ver mais tarde", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // An exception while showing the dialog is printed and dropped, and since the
                    // entry has already left the queue, nothing else shows it.
                    try {
                        builder.show();
                    } catch (Exception e) { e.printStackTrace();}

                }
            });
        } else {
            String areaidtext = null;
            try { areaidtext = (String) n.getData().get("areaid");} catch (Exception e) {}
            if (areaidtext == null) { DataComm.getQuestion(_this, PreferencesUtil.getCustomer(UnicornApplication.getAppContext()), "" + qid); return; } // its area comes with the question
            Intent i = new Intent(n.getActivity(), ParticipoQuestionByCategoryActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("category", Long.parseLong(areaidtext));
            i.putExtra("quid", qid);
            i.putExtra("title", "Sondagens");
            // Only this direct path marks the launch with from_notification.
            i.putExtra("from_notification", true);
            n.getActivity().startActivity(i);
        }
    }

    /**
     * Uses the same foreground test as processQuiz. The rid value goes to DetailActivity as the
     * "request" extra, either after the user confirms or at once.
     */
    private void processRequest(final NotificationData n, final String rid, Context context) {
        if (n.isApplicationActive() && Globals.getCurrentActivity()!=null) {
            Globals.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Globals.getCurrentActivity());
                    builder.setMessage("Existe uma nova actualização relativamente à Ocorrência que reportou. Quer vê-la agora?");
                    builder.setPositiveButton("Ver agora", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(n.getActivity(), DetailActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("request", rid);
                            n.getActivity().startActivity(i);
                        }
                    });
                    builder.setNegativeButton("Ver mais tarde", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        builder.show();
                    } catch (Exception e) { e.printStackTrace();}
                }
            });
        } else {
            // Starting a screen from the application context rather than an activity requires
            // FLAG_ACTIVITY_NEW_TASK, which these flags include.
            Intent i = new Intent(UnicornApplication.getAppContext(), DetailActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("request", rid);
            UnicornApplication.getAppContext().startActivity(i);
        }
    }

    /**
     * In the foreground, this requests "customerinfo" from the server with this object as callback
     * and shows a short toast; CommCall later stores the reply and opens the main screen.
     * Otherwise the app restarts from StartupActivity.
     */
    private void processStateChange(final NotificationData n, Context context) {
        if (n.isApplicationActive() && Globals.getCurrentActivity()!=null) {
            Globals.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DataComm.getServerData(_this, "customerinfo", PreferencesUtil.getCustomer(Globals.getCurrentActivity()),"n");
                    // This code already runs on the UI thread, so posting only queues the toast to
                    // run after this runnable ends.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                             UnicornToast.create(UnicornApplication.getAppContext(), "Ativação em curso. Dentro de instantes poderá iniciar a utilização aplicacional", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            });
        } else {
            Intent i = new Intent(UnicornApplication.getAppContext(), StartupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            UnicornApplication.getAppContext().startActivity(i);
        }
    }

    /**
     * Shows the notification's own message text in a dialog. In the foreground the dialog goes
     * straight onto the current activity; otherwise StartupActivity is launched first.
     */
    private void processSimple(final NotificationData n, Context context) {
        if (n.isApplicationActive() && Globals.getCurrentActivity()!=null) {
            Globals.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMessage(Globals.getCurrentActivity(),n.getMessage());
                        }
                    });

                }
            });
        } else {
            Intent i = new Intent(UnicornApplication.getAppContext(), StartupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            UnicornApplication.getAppContext().startActivity(i);
            // A background thread checks every two seconds until Globals reports a current
            // activity, then posts the dialog to the main thread, where dialogs must be built.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // wait until the started activity is available
                    while (Globals.getCurrentActivity()==null) {
                        try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMessage(Globals.getCurrentActivity(),n.getMessage());
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * The Ok listener is empty because pressing the button already closes the dialog, and
     * setCancelable lets Back close it too.
     */
    private void showMessage(Context activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle("Notificação");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);
        try { builder.create().show(); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * type chooses the screen: "N" opens NewActivity, "A" opens EventActivity and "D" opens
     * HighlightActivity, each with newid as the "editionid" extra. The match is case-sensitive,
     * and any other type opens nothing, even after the user taps "Ver agora".
     */
    private void processNews(final NotificationData n, final String newid, final String type, Context context) {
        if (n.isApplicationActive() && Globals.getCurrentActivity()!=null) {
            Globals.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Globals.getCurrentActivity());
                    builder.setMessage("Existe uma nova Comunicação. Quer vê-la agora?");
                    builder.setPositiveButton("Ver agora", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = null;
                            if (type.equals("N")) {
                                i = new Intent(n.getActivity(), NewActivity.class);
                            } else if (type.equals("A")) {
                                i = new Intent(n.getActivity(), EventActivity.class);
                            } else if (type.equals("D")) {
                                i = new Intent(n.getActivity(), HighlightActivity.class);
                            }

                            if (i != null) {
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("editionid", newid);
                                n.getActivity().startActivity(i);
                            }
                        }
                    });
                    builder.setNegativeButton("Ver mais tarde", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        builder.show();
                    } catch (Exception e) { e.printStackTrace();}

                }
            });
        } else {
            Intent i = null;
            if (type.equals("N")) {
                i = new Intent(UnicornApplication.getAppContext(), NewActivity.class);
            } else if (type.equals("A")) {
                i = new Intent(UnicornApplication.getAppContext(), EventActivity.class);
            } else if (type.equals("D")) {
                i = new Intent(UnicornApplication.getAppContext(), HighlightActivity.class);
            }
            if (i!=null) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("editionid", newid);
                UnicornApplication.getAppContext().startActivities(new Intent[]{i});
            }
        }
    }


    /**
     * Wraps the arguments and appends them to the queue. With a non-null context it then runs the
     * oldest queued entry, which is this one only if the queue was empty.
     */
    public void add(String message, JSONObject data, boolean applicationIsActive, Context activity) {
        NotificationData d = new NotificationData(message, data, applicationIsActive, activity);
        nots.add(d);
        if (activity!=null) executePendingNotifications(activity);

    }
    /**
     * Receives replies to requests made with this object as callback. A "customerinfo" reply is
     * saved in Globals, its images are extracted and the main screen is started. A "loadquestion"
     * reply is parsed, and on the main thread its question's area is matched to an interest whose
     * category screen is then opened.
     */
    @Override
    public void CommCall(String command, boolean success, Object response) {
        if (success && "customerinfo".equals(command)) {
            String responseText = (String) response;
            Globals.saveApplication(responseText);
            ImageUtils.getAllImagesFromXML(ProcessXml.getDocumentFromXmlString(responseText));
            Utils.startMainActivity(Globals.getCurrentActivity(), null, null);
        }
        if (success && command.equals("loadquestion")) {
            String responseText = (String) response;
            final Document doc = ProcessXml.getDocumentFromXmlString(responseText);
            if (doc!=null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        InterestEntry found = null;
                        XPath xpath = XPathFactory.newInstance().newXPath();
                        String nodeName = "";
                        String area = "";
                        try {
                            // Only the first question node is read; if the lookup throws, area
                            // keeps its initial value.
                            NodeList nodeList = (NodeList) xpath.compile("//data/question").evaluate(doc, XPathConstants.NODESET);
                            Node node = nodeList.item(0);
                            area = ProcessXml.get(node, "area");
                            nodeName = node.getNodeName();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        List<InterestEntry> interests = DataList.getInterests();
                        for (InterestEntry interest : interests) {
                            // Interests are matched by exact, case-sensitive title, and the first
                            // match wins.
                            if (interest.getTitle().equals(area)) {
                                found = interest;
                                break;
                            }
                        }
                        InterestEntry interest = found;
                        Intent i = new Intent(UnicornApplication.getAppContext(), ParticipoQuestionByCategoryActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The category id and title come from the matched interest, not from the
                        // notification payload.
                        i.putExtra("category", interest.getId());
                        i.putExtra("title", interest.getTitle());
                        UnicornApplication.getAppContext().startActivity(i);
                    }
                });
            }
        }

    }
}
