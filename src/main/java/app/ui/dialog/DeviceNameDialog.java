/*
 * Lets the user rename a device and pick its type, then saves both to the router's trusted device
 * list. onCreate binds the views, fills in the current name and type icon, and sends close, done
 * and choose-type taps through onClick. Choosing a type opens a second, full-window dialog with a
 * searchable four-column grid. Tapping a grid cell stores selectedType and updates this dialog's
 * icon and label. saveDevice uses the device's existing type when nothing was picked, and on
 * success refreshes the score and closes the dialog.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.device.util.DeviceUtils2;
import app.device.util.ScoreManager;
import app.device.util.SimpleTextWatcher;
import app.error.ShpException;
import app.notification.Device;
import app.notification.Device.DeviceType;
import app.notification.RouterApiBase;
import app.notification.TrustedDeviceList;
import app.ui.adapters.DeviceSelectionAdapter;
import app.ui.base.BaseActivity;
import androidx.appcompat.app.AlertDialog;

/*
 * Dialog for renaming a device and choosing its type
 */
public class DeviceNameDialog extends AlertDialog implements View.OnClickListener {

    /**
     * saveDevice casts this to BaseActivity for the progress bar and error dialog, so the dialog
     * has to be built with such an activity as its context.
     */
    public Context context;
    public EditText deviceNameEdit;
    public Button doneButton;
    public ImageView closeButton;
    public ImageView selectedImage;
    public TextView chooseLabel;
    public View chooseDeviceView;
    public String routerId;
    public Device device;

    /**
     * Stays null until the user taps a cell in the type grid; saveDevice then falls back to
     * device.getType().
     */
    public DeviceType selectedType;
    /**
     * A new adapter is created each time the type picker opens, and the search watcher filters
     * through this field.
     */
    public DeviceSelectionAdapter adapter;

    public DeviceNameDialog(Context context, Device device, String routerId) {
        super(context);
        this.context = context;
        this.device = device;
        this.routerId = routerId;
    }

    /**
     * Uses the name box's window token, so it only works after onCreate has bound deviceNameEdit.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(deviceNameEdit.getWindowToken(), 0);
    }

    public final void showDeviceTypeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.custom_list_dialog, null);
        builder.setView(view);

        final AlertDialog dialog = builder.show();
        // The window exists once the builder has shown the dialog, so the picker is widened to
        // fill the screen here.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        view.findViewById(R.id.deviceTypeCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final TextView noDeviceMsg = (TextView) view.findViewById(R.id.noDeviceTypeMsgTv);
        EditText searchBox = (EditText) view.findViewById(R.id.searchBoxEv);
        searchBox.setCursorVisible(true);
        searchBox.requestFocus();
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filter.filter runs asynchronously, so the item count is read 200 ms later to
                // decide whether to show the no-match message.
                adapter.getFilter().filter(editable);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        noDeviceMsg.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                }, 200);
            }
        });

        final RecyclerView deviceList = (RecyclerView) view.findViewById(R.id.listViewDevices);
        // Four columns per row; the adapter positions fill the grid left to right.
        deviceList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        adapter = new DeviceSelectionAdapter(context);
        deviceList.setAdapter(adapter);
        deviceList.addOnItemTouchListener(new ItemClickTouchListener(getContext(), new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View view, int position) {
                // The tapped grid position is mapped back to a type through the adapter, and the
                // choice is shown in this dialog before the picker closes.
                selectedType = adapter.getTypeAt(position);
                selectedImage.setImageResource(DeviceUtils2.selectedIcons.get(selectedType));
                chooseLabel.setText(DeviceUtils2.getDeviceName(getContext(), selectedType));
                dialog.dismiss();
            }
        }));
    }

    /**
     * The name is sent as typed, without trimming; the progress bar shows until a callback
     * arrives.
     */
    public final void saveDevice() {
        ((BaseActivity) context).showProgressBar();
        TrustedDeviceList deviceList = SHGApplication.getDataCache(routerId).deviceList;
        deviceList.applyDeviceOption(
                device,
                deviceNameEdit.getText().toString(),
                selectedType == null ? device.getType() : selectedType,
                new RouterApiBase.Callback() {
                    // Only a successful save refreshes the security score and closes the rename
                    // dialog.
                    @Override
                    public void onSuccess() {
                        ((BaseActivity) context).hideProgressBar();
                        ScoreManager sm = ScoreManager.getInstance();
                        sm.refreshScore();
                        dismiss();
                    }

                    // On failure the dialog stays open with the typed name kept, so the user can
                    // tap Done again.
                    @Override
                    public void onError(ShpException error) {
                        ((BaseActivity) context)
                                .showErrorDialog(
                                        error,
                                        null,
                                        context.getString(R.string.msg_fail),
                                        false,
                                        false
                                );
                    }
                }
        );
    }

    /**
     * The tapped view is matched by its id against the three bound controls; other ids are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == closeButton.getId()) {
            dismiss();
        } else if (view.getId() == doneButton.getId()) {
            hideKeyboard();
            saveDevice();
        } else if (view.getId() == chooseDeviceView.getId()) {
            showDeviceTypeDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_selection_dialog);
        // Clearing both flags lets this window take focus and the input method, so the name box
        // can receive typing with the keyboard shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        selectedImage = (ImageView) findViewById(R.id.viewAnimator);
        chooseLabel = (TextView) findViewById(R.id.tv_choose);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        doneButton = (Button) findViewById(R.id.btn_done);
        deviceNameEdit = (EditText) findViewById(R.id.deviceNameEditBox);
        chooseDeviceView = findViewById(R.id.rel_choose_device);

        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        chooseDeviceView.setOnClickListener(this);
        // Select-all on focus lets the user overwrite the old name, and the cursor starts at its
        // end.
        if (device.getDisplayName() != null) {
            deviceNameEdit.setText(device.getDisplayName());
            deviceNameEdit.setSelectAllOnFocus(true);
            deviceNameEdit.setSelection(device.getDisplayName().length());
        }

        // A GENERIC type keeps the layout's default label text but still shows its icon.
        if (device.getType() != null) {
            if (device.getType() != DeviceType.GENERIC) {
                chooseLabel.setText(DeviceUtils2.getDeviceName(getContext(), device.getType()));
            }
            selectedImage.setImageResource(DeviceUtils2.selectedIcons.get(device.getType()));
        }

        // Any edit first enables Done, then afterTextChanged disables it again for blank input.
        // matches() needs the whole text to fit "^\s*", so "   " disables Done while " a" leaves
        // it enabled.
        deviceNameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                doneButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(deviceNameEdit.getText()) ||
                        deviceNameEdit.getText().toString().matches("^\\s*")) {
                    doneButton.setEnabled(false);
                }
            }
        });

    }

    /**
     * The width is applied after super.show() so that it overrides the WRAP_CONTENT width set in
     * onCreate. The dialog spans the screen width minus DeviceUtils2.dpToPx(context, 30f) pixels.
     */
    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels -
                DeviceUtils2.dpToPx(context, 30f));
        this.getWindow().setAttributes(params);
    }

}
