/*
 * Loads the company's documents through the activity's controller and hands them to the fragment's
 * root view, which must be an AboutAppView. The first load runs as soon as the view exists and
 * every refresh gesture runs it again; the progress stays up until either answer comes.
 */
package q2

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.ws.response.DocumentsResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GetDocumentsCommand
import com.norneno.presentation.feature.aboutApp.AboutAppView
import com.norneno.presentation.feature.main.activity.MainActivity

/** The about-the-app screen: the company's requisites and documents, the support e-mail and the version. */
class AboutAppFragment : Fragment(R.layout.fragment_about_app) {

    private val aboutAppView get() = requireView() as AboutAppView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The refresh listener calls the same load, so a refresh repeats the first load.
        aboutAppView.setRefreshListener(::load)
        load()
    }

    private fun load() {
        aboutAppView.showProgress()
        val callback = ErrorLoadCallback<DocumentsResponse>()
        callback.setOnSuccess {
            // The answer can arrive after the view is destroyed, when requireView would throw, so
            // it is dropped.
            if (view == null) return@setOnSuccess
            aboutAppView.hideProgress()
            aboutAppView.showDocuments(it)
        }
        callback.setOnError { if (view != null) aboutAppView.hideProgress() }
        (requireActivity() as MainActivity).controller().execute(GetDocumentsCommand(), callback)
    }
}
