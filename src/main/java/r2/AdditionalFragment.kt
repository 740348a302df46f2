package r2

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import b4.MenuAdapter
import com.NorneNo.Spb1000Obedov.R
import com.norneno.domain.managers.LeftMenuBuilder
import com.norneno.presentation.feature.main.activity.MainActivity

/** The bottom bar's "more" screen: the side menu's items that the bar lacks, each opening its screen. */
class AdditionalFragment : Fragment(R.layout.fragment_additional) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout's root is the list itself; the view is cast to RecyclerView below.
        val adapter = MenuAdapter()
        adapter.setItems(LeftMenuBuilder.build(requireContext(), forAdditional = true))
        // Each item opens its screen in the main activity.
        adapter.setTypeListener { (requireActivity() as MainActivity).showMenuType(it) }
        (view as RecyclerView).adapter = adapter
    }
}
