/*
 * Reuses the allowed-exceptions tab as it is and changes only two things: the rule status it
 * filters on and the delete confirmation text. The constructor sets both before any view is built.
 */
package app.fragments;

import com.dlink.mcafee.defend.R;

import app.notification.DomainRule;

/**
 * Tab showing only the profile's rules with status BLOCKED: the allowed tab for the other status.
 */
public class BlockedExceptionsFragment extends AllowedExceptionsFragment {

    public BlockedExceptionsFragment() {
        status = DomainRule.DomainStatus.BLOCKED;
        deleteMessage = R.string.delete_blocked_message;
    }

    public static BlockedExceptionsFragment newInstance() {
        return new BlockedExceptionsFragment();
    }
}
