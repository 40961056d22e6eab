package app.fieldreport;

/**
 * Class for holding records of images yet to be uploaded.
 */
public class PendingUpload {


    /**
     * 本地图片路径
     */
    public String filePath;

    /**
     * 图片上传地址
     */
    public String uploadUrl;

    /**
     * 报告 id
     */
    public String reportId;

    /**
     * A value of 1 adds the public-read ACL header on upload.
     */
    public int isPublic;



}
