package renbedor.kit.facebook;

import com.renbedor.User.User;

public class LiObjFacebookFriends {
/**
 * Argument order is name, id, image; mHasRenbedorUser and user are left unset.
 */
public LiObjFacebookFriends(String Fbname, String FbId,String FbImage) {
	this.mFacebookID=FbId;
	this.mFacebookName=Fbname;
	this.mFacebookImage = FbImage;
}
public boolean mHasRenbedorUser;
public String mFacebookName;
public String mFacebookID;
public String mFacebookImage;
public User user;
}
