/*
 * Extension that renders an AccountView's initial on a TextView, adding the start login icon when
 * asked.
 */
@file:JvmName("AccountActionsKt")

package app.velox.printagent.proto

import android.widget.TextView

fun TextView.showAccount(v: AccountView) {
    text = v.initial
    setCompoundDrawablesWithIntrinsicBounds(
        if (v.showLoginIcon) R.drawable.ic_login else 0, 0, 0, 0
    )
}
