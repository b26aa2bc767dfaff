/* Stand-in for the .NET MAUI/Mono host: the peer interface its Java wrappers implement. */
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (Object obj);
	void monodroidClearReferences ();
}
