/*
 * Shows a full-screen password prompt and reports the outcome to the ForegroundApplicationListener
 * service. On create it sets immersive flags, links keyboard visibility to a sliding animation of
 * the form, and wires the confirm button, cancel button and the keyboard's Done action. A correct
 * password finishes the screen and starts the service with password_correct true. A wrong password
 * or cancel sends false, opens the home screen and finishes. The approved_package_name extra this
 * activity received is passed to the service unchanged, and the activity finishes whenever it
 * stops.
 */
package com.evnoza.testapplock.Activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.evnoza.testapplock.R
import com.evnoza.testapplock.Services.ForegroundApplicationListener

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class LockScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_screen)

        shiftLayoutOnKeyboardVisible()
        initImmersiveScreen()

        initEvents()
    }

    private fun shiftLayoutOnKeyboardVisible() {

        KeyboardVisibilityEvent.registerEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen)
                    shiftLayoutUpTransition(0)
                else
                    shiftLayoutDownTransition(120)
            }
        })
    }

    // Moves the layout up in steps of 20 until the margin passes 120
    private fun shiftLayoutUpTransition(verticalMargin: Int) {

        // Each call posts one step 1 ms later and recurses with +20, so margins 0, 20, …, 120 are
        // applied in seven steps; at 140 the check fails and the chain ends.
        if (verticalMargin <= 120) {
            // Handler() binds to the calling thread's looper, here the main thread, so the layout
            // changes run on the UI thread.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    // A negative top margin and an equal positive bottom margin shift the
                    // MATCH_PARENT view up by verticalMargin while its height stays that of the
                    // parent.
                    params.setMargins(0, -verticalMargin, 0, verticalMargin);
                    val layout = findViewById<RelativeLayout>(R.id.lockScreenRelativeLayout)
                    layout.layoutParams = params
                    shiftLayoutUpTransition(verticalMargin + 20)
                }
            }, 1)
        }
    }

    private fun shiftLayoutDownTransition(verticalMargin: Int) {

        // Mirrors the upward chain, applying 120, 100, …, 0; at -20 it stops, leaving the layout
        // with zero margins.
        if (verticalMargin >= 0) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    params.setMargins(0, -verticalMargin, 0, verticalMargin);
                    val layout = findViewById<RelativeLayout>(R.id.lockScreenRelativeLayout)
                    layout.layoutParams = params
                    shiftLayoutDownTransition(verticalMargin - 20)
                }
            }, 1)
        }
    }

    private fun initImmersiveScreen() {
        // Hides the status and navigation bars; with IMMERSIVE_STICKY, a swipe shows them briefly
        // before they hide again.
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        window.decorView.systemUiVisibility = uiOptions
    }

    private fun initEvents() {

        val confirmButton = findViewById<Button>(R.id.confirmPasswordBtn)

        confirmButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                handleEnteredPassword()
            }
        })

        val cancelButton = findViewById<Button>(R.id.cancelBtn)

        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Cancel is reported to the service exactly like a wrong password.
                startFGAListenerService(false)
                showHomeScreen()
                finish()
            }
        })

        onSoftKeyboardDonePressed()
    }

    private fun handleEnteredPassword() {
        if (isEnteredPasswordCorrect()) {
            finish()
            startFGAListenerService(true)
        } else {
            startFGAListenerService(false)
            showHomeScreen()
            finish()
        }
    }

    private fun isEnteredPasswordCorrect(): Boolean {
        val passwordET = findViewById<EditText>(R.id.passwordET)
        val enteredPassword = passwordET.text.toString()

        val sharedPrefs = getSharedPreferences("restricted_apps", MODE_PRIVATE)

        // Reads the password that the remote-config manager stores in this same file and key; the
        // match is exact string equality.
        val userPassword = sharedPrefs.getString("lock_password", "")

        if (enteredPassword == userPassword)
            return true

        return false
    }

    private fun showHomeScreen() {
        var intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // Assigning flags replaces any earlier flags with CLEAR_TASK, and NEW_TASK is then added
        // because CLEAR_TASK only works together with it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent)
    }

    private fun startFGAListenerService(isPasswordCorrect: Boolean) {
        // At this point intent still means the activity's launching intent; the local declared on
        // the next line shadows it only from there on.
        val approvedPackageName = intent.getStringExtra("approved_package_name")
        val intent = Intent(this, ForegroundApplicationListener::class.java)
        intent.putExtra("password_correct", isPasswordCorrect)
        intent.putExtra("approved_package_name", approvedPackageName)
        // From Android O a background start must use startForegroundService, and that call expects
        // the service to call startForeground soon afterward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent)
        else
            startService(intent)
    }

    private fun onSoftKeyboardDonePressed() {
        val passwordET = findViewById<EditText>(R.id.passwordET)
        passwordET.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    handleEnteredPassword()

                // Returning false leaves the keyboard's default Done handling in place; all other
                // editor actions are ignored.
                return false
            }
        })
    }

    /**
     * Because the activity finishes on stop, every launch builds a fresh prompt rather than
     * resuming an old one.
     */
    override fun onStop() {
        finish()
        super.onStop()
    }

    override fun onBackPressed() {
        // The home screen is launched before the default back handling finishes this activity.
        showHomeScreen()
        super.onBackPressed()
    }
}
