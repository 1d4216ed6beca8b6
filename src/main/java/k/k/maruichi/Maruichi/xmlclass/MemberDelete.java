/*
 * Holds the text of each message child of a member_delete element, parsed by Simple XML; strict =
 * false lets other children pass without failing.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "member_delete", strict = false)
public class MemberDelete implements Serializable
{
    //message
    @ElementList(inline = true, required = false, entry = "message")
    private List<String> messageList;

    public List<String> getMessageList()
    {
        // Null, not an empty list, when the element has no message children, so callers must check
        // before iterating.
        return messageList;
    }
}
