/*
 * Plugged into a Simple XML visitor strategy, write runs for each serialized node before it is
 * output, while read is a no-op so parsed documents are left unchanged.
 */
package k.k.maruichi.Maruichi;

import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;

/**
 *  simpleXMLがxmlに付加するclass属性を、XML生成前に削除する
 */
public class RemoveClassAttributeVisitor implements Visitor {
    @Override
    public void write(Type type, NodeMap<OutputNode> node) throws Exception{
        node.getNode().getAttributes().remove("class");
    }

    @Override
    public void read(Type type, NodeMap<InputNode> node) throws Exception {}

}
