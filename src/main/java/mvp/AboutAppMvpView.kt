package mvp

import com.norneno.data.ws.response.DocumentsResponse
import progress.ProgressView

/** The about-the-app screen's view (AboutAppView): requisites, documents, support and version. */
interface AboutAppMvpView : ProgressView {
    /**
     * The screen calls it to load its data again.
     */
    fun setRefreshListener(listener: () -> Unit)
    /**
     * Shows the requisites and documents from the reply.
     */
    fun showDocuments(info: DocumentsResponse)
}
