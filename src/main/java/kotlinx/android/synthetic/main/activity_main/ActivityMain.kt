// Views of layout activity_main that MainActivity reads (in place of the retired synthetic-views plugin).
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.sap.litmos.release.R

/**
 * Each read of one of these properties calls findViewById on the activity again, inlined at the
 * call site and never cached, so reading drawerLayout twice looks it up twice; the non-null types
 * assume the current content view holds every id.
 */
inline val Activity.drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)
inline val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
inline val Activity.drawer_button: View get() = findViewById(R.id.drawer_button)
inline val Activity.home_logo: ImageView get() = findViewById(R.id.home_logo)
inline val Activity.ham_menu: ImageView get() = findViewById(R.id.ham_menu)
inline val Activity.appbar: View get() = findViewById(R.id.appbar)
inline val Activity.navigationListView: RecyclerView get() = findViewById(R.id.navigationListView)
