package renbedor.LiCore;

/** Marker interface for Renbedor fields */
public interface LiField {

}
