// Stand-in for the outside library's global event hook (not greenrobot's EventBus): App hands it the handler
// for events that no subscriber takes, such as errors no caller receives. Nothing in the app raises one.
package mc

object EventBus {

    private var handler: ((Any) -> Unit)? = null

    fun subscribe(handler: (Any) -> Unit) {
        this.handler = handler
    }
}
