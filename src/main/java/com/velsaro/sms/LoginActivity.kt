/*
 * Signs the admin in against the backend, saves the token and opens MainActivity.
 */
package com.velsaro.sms

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.Executors

/**
 * Reads the two fields, signs in on a worker thread and, on success, stores the returned token and
 * replaces itself with MainActivity; a failure leaves the screen open and shows the server's
 * message in a toast.
 */
class LoginActivity : AppCompatActivity() {
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        UiToolbar.setup(this, getString(R.string.login_title))
        UiButtons.stylePrimary(findViewById(R.id.btnLogin))
        findViewById<View>(R.id.btnLogin).setOnClickListener { login() }
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    private fun login() {
        // The email is trimmed but the password is taken exactly as typed, so its spaces count.
        val email = findViewById<TextInputEditText>(R.id.inputEmail).text?.toString()?.trim().orEmpty()
        val password = findViewById<TextInputEditText>(R.id.inputPassword).text?.toString().orEmpty()
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_fields_required, Toast.LENGTH_SHORT).show()
            return
        }
        // The blocking ManageApi call has to stay off the main thread; the result comes back
        // through runOnUiThread because toasts and navigation need that thread.
        executor.execute {
            val result = ManageApi.login(applicationContext, email, password)
            runOnUiThread {
                result.onSuccess {
                    Prefs.saveLogin(this, it.getString("token"))
                    startActivity(Intent(this, MainActivity::class.java))
                    // Finishing removes the login screen from the back stack.
                    finish()
                }.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
