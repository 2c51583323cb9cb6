/*
 * The sequence of tutorial hints a host screen hands to its fragments (TicketScreenView.getNavigator,
 * the tags host's getHintSequence): the fragments queue hints on it and start it. The members that
 * queue and play hints come with the screens that call them.
 */
package hints;

public class FragmentNavigator {
}
