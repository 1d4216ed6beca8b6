/*
 * Each instance is bound to one file name under the files directory of the static activity
 * context, and every typed serialize and deserialize method writes or reads that same file.
 * activity must be set before any instance touches a file, since file() dereferences it.
 */
package k.k.maruichi.Maruichi;

import android.content.Context;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.VisitorStrategy;

import java.io.File;

import k.k.maruichi.Maruichi.xmlclass.MemberOption;
import k.k.maruichi.Maruichi.xmlclass.MemberParseSegment;
import k.k.maruichi.Maruichi.xmlclass.MemberType;
import k.k.maruichi.Maruichi.xmlclass.Members;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

/**
 * 取得した XML をアプリのファイル領域に name の名前で保存し、読み戻す。
 * 保存していなければ読み戻しは null。
 */
public class XmlManager {

	/**
	 * ファイル領域を持つコンテキスト (TopActivity が設定する)
	 */
	public static Context activity;

	private final String name;

	public XmlManager(String name) {
		this.name = name;
	}

	private static Serializer serializer() {
		// A new Persister is built on each call, but always with the same VisitorStrategy, so
		// files are read back through the visitor that wrote them.
		return new Persister(new VisitorStrategy(new RemoveClassAttributeVisitor()));
	}

	private File file() {
		return new File(activity.getFilesDir(), name);
	}

	private void write(Object source) throws Exception {
		serializer().write(source, file());
	}

	private <T> T read(Class<T> type) throws Exception {
		if (!file().exists()) {
			return null;
		}
		// Non-strict reading, so elements the target class does not map do not make the read fail.
		return serializer().read(type, file(), false);
	}

	public void serializeMyMakeApp(MyMakeApp mymakeapp) throws Exception {
		write(mymakeapp);
	}

	public MyMakeApp deserializeMyMakeApp() throws Exception {
		return read(MyMakeApp.class);
	}

	public void serializeMembers(Members members) throws Exception {
		write(members);
	}

	public Members deserializeMembers() throws Exception {
		return read(Members.class);
	}

	public void serializeMemberOption(MemberOption option) throws Exception {
		write(option);
	}

	public MemberOption deserializeMemberOption() throws Exception {
		return read(MemberOption.class);
	}

	public void serializeMemberType(MemberType type) throws Exception {
		write(type);
	}

	public MemberType deserializeMemberType() throws Exception {
		return read(MemberType.class);
	}

	public void serializeMemberParseSegment(MemberParseSegment segment) throws Exception {
		write(segment);
	}

	public MemberParseSegment deserializeMemberParseSegment() throws Exception {
		return read(MemberParseSegment.class);
	}

	/**
	 * 会員コード (cd) をテキストファイル name に書く
	 */
	public void setCtxt(Members members) throws Exception {
		// Writes the bare cd text, not XML, under this instance's file name through FileManager,
		// which resolves it in the same directory. A null cd writes an empty file.
		new FileManager(activity).setStringToText(members.getCd() == null ? "" : members.getCd(), name);
	}
}
