-- 用户
CREATE TABLE IF NOT EXISTS t_sec_user (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50) NOT NULL,
    ftruename VARCHAR(100),
    fphone VARCHAR(50),
    femail VARCHAR(100),
    fuid VARCHAR(50),
    fusertype VARCHAR(10) DEFAULT '1',
    fenable CHAR(1) DEFAULT '1',
    forgid BIGINT
);

CREATE TABLE IF NOT EXISTS t_sec_user_u (
    fid BIGINT PRIMARY KEY,
    fusername VARCHAR(50),
    fpassword VARCHAR(200),
    fpswhisstr VARCHAR(2500),
    fisactived CHAR(1) DEFAULT '0',
    fisforbidden CHAR(1) DEFAULT '0'
);

-- 许可
CREATE TABLE IF NOT EXISTS t_lic_license (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fprodinstcode VARCHAR(100),
    fclientid VARCHAR(100),
    fclientsecret VARCHAR(200),
    fproductname VARCHAR(100),
    fexpiredate DATE
);

-- 隐私协议签署记录
CREATE TABLE IF NOT EXISTS t_sec_privacysign (
    fuserid BIGINT,
    fip VARCHAR(64),
    fsigntime TIMESTAMP
);

-- 消息渠道
CREATE TABLE IF NOT EXISTS msg_channel (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    category VARCHAR(20) NOT NULL,
    smtphost VARCHAR(100) DEFAULT '' NOT NULL,
    smtpport VARCHAR(10) DEFAULT '' NOT NULL,
    username VARCHAR(100) DEFAULT '' NOT NULL,
    password VARCHAR(200) DEFAULT '' NOT NULL,
    fromaccount VARCHAR(100) DEFAULT '' NOT NULL,
    fromusername VARCHAR(100) DEFAULT '' NOT NULL,
    domain VARCHAR(100) DEFAULT '' NOT NULL,
    mobileappconfig VARCHAR(1000) DEFAULT '{}' NOT NULL,
    enable BOOLEAN DEFAULT TRUE,
    auth BOOLEAN DEFAULT TRUE,
    createdate TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- 消息模板，fcontent 为 JSON {"emailTitle":...,"emailContent":...}
CREATE TABLE IF NOT EXISTS t_msg_template (
    fmsgtype VARCHAR(20),
    fchannel VARCHAR(20),
    fnumber VARCHAR(50),
    fentitynumber VARCHAR(50),
    flang VARCHAR(10),
    fcontent VARCHAR(4000)
);

CREATE OR REPLACE VIEW bos_user AS
SELECT u.fid AS id, u.fnumber AS number, u.ftruename AS name, u.ftruename AS truename, uu.fusername AS username,
       u.fphone AS phone, u.femail AS email, u.fusertype AS usertype, u.fenable AS enable,
       uu.fpassword AS password, uu.fpswhisstr AS pswhisstr
FROM t_sec_user u LEFT JOIN t_sec_user_u uu ON u.fid = uu.fid;
