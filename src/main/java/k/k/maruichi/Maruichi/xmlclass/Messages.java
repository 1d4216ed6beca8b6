/*
 * Wraps a messages element that holds an optional member_delete child, giving code that calls
 * MyMakeApp.getMessages a path to the delete message list.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * メッセージ
 */
@Root(name = "messages", strict = false)
public class Messages implements Serializable {
    //member_delete
    @Element(required = false, name = "member_delete")
    private MemberDelete member_delete;

    /***************** Getter *****************/

    public MemberDelete getMember_delete() {
        return member_delete;
    }
}
