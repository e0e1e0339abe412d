/*
 * A configurable DialogFragment whose arguments pick one of eight layouts, the texts, an optional
 * auto-close delay in seconds and a task code for its buttons. newInstance puts everything in the
 * arguments bundle. show() starts a DismissTimer before showing, and onCreateView restarts it
 * after recreation, then inflates the layout for the type and wires its buttons. The buttons open
 * location settings or the Play services store page, send thanks or a password-restore request
 * through the host activity's bound service, or just dismiss.
 */
package me.fennodor.sverchok.classes;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.activitys.signin;

public class class_dialog_fragment extends DialogFragment {
    /**
     * Used for bug reports and update_play_service. It has no fields, so a private instance is
     * enough.
     */
    private final class_functions functions = new class_functions();

    /**
     * Arguments travel in the bundle so they survive recreation. type picks the layout (0 to 7),
     * delay is the number of seconds before auto-cancel (0 or less means none), and type_task
     * selects what the yes or thank button does.
     */
    public static class_dialog_fragment newInstance(int type, String title, String text, int delay, int type_task) {
        class_dialog_fragment f = new class_dialog_fragment();
        f.setStyle(STYLE_NORMAL, R.style.dialog);
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("text", text);
        args.putInt("time_dialog_close", delay);
        args.putInt("type_task", type_task);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A NullPointerException while adjusting the window is ignored silently; any other
        // exception is reported.
        try {
            if (getDialog() != null) {

                Window window = getDialog().getWindow();

                WindowManager.LayoutParams wlp = window.getAttributes();

                // Dims the activity behind to 0.8 and resizes the window when the keyboard opens,
                // so the input in the type 7 layout stays visible.
                wlp.dimAmount = 0.8f;
                wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                window.setAttributes(wlp);
            }

        } catch (NullPointerException ne) {
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // On a destroyed manager nothing is shown and no timer starts. Any exception from
            // showing is swallowed without a report.
            if (!manager.isDestroyed()) {
                if (getArguments().getInt("time_dialog_close", 0) > 0) {
                    // The timer starts before the dialog is attached and only cancels if
                    // getDialog() is non-null when it wakes.
                    new DismissTimer(getArguments().getInt("time_dialog_close", 0)).start();
                }
                super.show(manager, tag);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        // DialogFragment registers itself as its dialog's dismiss listener. Clearing that listener
        // for a retained instance keeps view teardown from dismissing and removing the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View view = null;
        try {
            // After recreation show() is not called again, so the timer restarts here with the
            // full delay, not the time left; as in show(), a delay of 0 or less starts none.
            if (savedInstanceState != null && getArguments().getInt("time_dialog_close", 0) > 0) {
                new DismissTimer(getArguments().getInt("time_dialog_close", 0)).start();
            }

            // Missing int arguments read as 0, and missing strings read as empty through
            // getStringArg.
            final int type = getArguments().getInt("type", 0);
            final String title = getStringArg(getArguments(), "title", "");
            final String text = getStringArg(getArguments(), "text", "");
            final int type_task = getArguments().getInt("type_task", 0);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Types 0 to 7 each map to one layout. Any other type leaves view null, so a later
            // findViewById call throws, the catch reports it and null is returned.
            switch (type) {
                case 0:
                    view = View.inflate(getDialog().getContext(), R.layout.dialog_text, null);
                    break;

                case 1:
                    // dialog with two buttons
                    view = View.inflate(getDialog().getContext(), R.layout.dialog_text_yes_no, null);
                    break;

                case 2:
                    view = View.inflate(getDialog().getContext(), R.layout.dialog_text_yes_no_cancel, null);
                    break;

                case 3:
                    view = View.inflate(getDialog().getContext(), R.layout.dialog_gai, null);
                    break;
                case 4:
                    view = View.inflate(getDialog().getContext(), R.layout.dialog_evacuation, null);
                    break;
                case 5:
                    view = View.inflate(getDialog().getContext(), R.layout.dialog_signin, null);
                    break;
                case 6:
                    view = View.inflate(getDialog().getContext(), R.layout.dialog_wait, null);
                    break;
                case 7:
                    view = View.inflate(getDialog().getContext(), R.layout.dialog_input, null);
                    break;

                default:
                    view = null;
                    break;
            }


            // Types 0, 1 and 2 share the title and text1 views, and only types 1 and 2 add button
            // handlers here.
            if (type < 3) {
                assert view != null;
                ((TextView) view.findViewById(R.id.title)).setText(title);
                ((TextView) view.findViewById(R.id.text1)).setText(text);

                if (type == 1) {
                    view.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // type_task 1 opens the system location settings and 2 opens the Play
                            // services store page. Any other value only dismisses.
                            switch (type_task) {
                                case 1:
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                    break;
                                case 2:
                                    functions.update_play_service(getActivity());
                                    break;
                            }
                            dismiss();
                        }
                    });

                    view.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

                } else if (type == 2) {
                    view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                }

            } else if (type == 3) {
                ((TextView) view.findViewById(R.id.textView3)).setText(text);
            }

            // The thank button in the GAI and evacuation layouts sends type_task to the server
            // when bound, then always dismisses. getActivity() is cast to main, so these types
            // need that host.
            if (type == 3 || type == 4) {
                view.findViewById(R.id.button_thank).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final main activity = ((main) getActivity());
                        if (activity.get_bound()) {
                            activity.get_myService().get_api_server().set_thankyou(type_task);
                        }

                        dismiss();
                    }
                });

            } else if (type == 7) {
                ((TextView) view.findViewById(R.id.title)).setText(title);

                final EditText emailInput = (EditText) view.findViewById(R.id.email);
                emailInput.setHint(R.string.user_email_name);
                // The keyboard's send action and the send button both go through
                // submitPasswordRestore. Returning true consumes only the send action.
                emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                        if (id == EditorInfo.IME_ACTION_SEND) {
                            submitPasswordRestore(emailInput);
                            return true;
                        }
                        return false;
                    }
                });

                Button send = (Button) view.findViewById(R.id.button_send);
                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitPasswordRestore(emailInput);
                    }
                });
            }


            // Every layout except type 6 must contain button_close; otherwise the lookup throws
            // and the whole view is discarded.
            if (type != 6) {
                assert view != null;
                view.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }

        } catch (Exception e) {
            // On any failure the error is reported and a null view is returned, so the dialog gets
            // none of this content.
            functions.send_bug_report(e);
            view = null;
        }
        return view;
    }

    private void submitPasswordRestore(EditText et) {
        if (et.getText().length() < 6) {
            et.setTextColor(getActivity().getResources().getColor(R.color.red));
        } else {
            signin activity = (signin) getActivity();
            // The host must be signin, because of the cast. When it is not bound, a valid entry is
            // neither sent nor dismissed, so the user can press send again.
            if (activity.get_bound()) {
                activity.get_myService().get_api_server().password_restore(et.getText().toString());
                dismiss();
            }
        }
    }

    String getStringArg(Bundle bundle, String field, String default_string) {
        // Returns the stored string, or the default when the key is absent or maps to null.
        String arg = bundle.getString(field);
        if (arg != null) {
            return arg;
        } else {
            return default_string;
        }
    }

    /**
     * Lets DismissTimer, an inner thread, reach the enclosing fragment.
     */
    class_dialog_fragment getFragment() {
        return this;
    }

    /**
     * Sleeps on its own thread for the delay, then cancels the dialog if one is still attached. An
     * interrupt or other failure is reported instead.
     */
    class DismissTimer extends Thread {
        private final int time_to_close;

        public DismissTimer(int time_to_close) {
            // Seconds to milliseconds: a delay of 5 becomes 5000 ms for sleep.
            this.time_to_close = time_to_close * 1000;
        }

        @Override
        public void run() {
            try {
                sleep(time_to_close);
                if (getFragment().getDialog() != null) {
                    getFragment().getDialog().cancel();
                }

            } catch (Exception e) {
                functions.send_bug_report(e);
            }
        }
    }
}
