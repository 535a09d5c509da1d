create table UserAuthority(UserCode VARCHAR(20) NOT NULL, AuthorityType VARCHAR(30) NOT NULL, AuthorityValue VARCHAR(100) NOT NULL, Order INTEGER, Status BYTE)
create unique index UserAuthorityKey on UserAuthority(UserCode, AuthorityType, AuthorityValue)
